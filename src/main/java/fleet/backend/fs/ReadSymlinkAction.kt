/*
 * Reads a symbolic link's target and returns it as an absolute protocol path. A relative target is
 * resolved against the link's parent directory.
 */
package fleet.backend.fs

import fleet.api.ProtocolPath

import java.nio.file.Files

internal class ReadSymlinkAction(private val path: ProtocolPath) : () -> ProtocolPath {
  /**
   * For example, a link /a/b with target c yields /a/c, while an absolute target stays as it is.
   */
  override fun invoke(): ProtocolPath =
    NioFsApi.toProtocolPath(path.toNio().let { it.resolveSibling(Files.readSymbolicLink(it)) }.toAbsolutePath())
}
