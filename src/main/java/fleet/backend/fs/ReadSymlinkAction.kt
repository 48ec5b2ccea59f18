package fleet.backend.fs

import fleet.api.ProtocolPath

import java.nio.file.Files

internal class ReadSymlinkAction(private val path: ProtocolPath) : () -> ProtocolPath {
  /**
   * Throws if path is not a symbolic link; relative targets become absolute.
   */
  override fun invoke(): ProtocolPath =
    NioFsApi.toProtocolPath(Files.readSymbolicLink(path.toNio()).toAbsolutePath())
}
