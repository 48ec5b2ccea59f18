/*
 * Each invocation reads the whole local file again and returns all of its bytes.
 */
package fleet.backend.fs

import java.nio.file.Files
import java.nio.file.Path

internal class UploadFileOrDirBytes(private val localFileOrDir: Path) : Function0<ByteArray> {
  override operator fun invoke(): ByteArray = Files.readAllBytes(localFileOrDir)
}
