/*
 * Creates the directory and any missing parents; an already existing directory is not an error.
 */
package fleet.backend.fs

import fleet.api.ProtocolPath

import java.nio.file.Files

internal class CreateDirectoryAllAction(private val path: ProtocolPath) : () -> Unit {
  override fun invoke() {
    Files.createDirectories(path.toNio())
  }
}
