/*
 * Each invocation lists the directory's direct entries again, and the caller should close the
 * returned Stream.
 */
package fleet.backend.fs

import java.nio.file.Files
import java.nio.file.Path
import java.util.stream.Stream

internal class UploadFileOrDirChildren(private val localFileOrDir: Path) : Function0<Stream<Path>> {
  override operator fun invoke(): Stream<Path> = Files.list(localFileOrDir)
}
