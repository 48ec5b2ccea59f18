package fleet.backend.fs

import fleet.api.ProtocolPath

import java.nio.file.Files

internal class CopyFileAction(private val source: ProtocolPath, private val target: ProtocolPath) : () -> Unit {
  override fun invoke() {
    // With no copy options, this fails when the target already exists.
    Files.copy(source.toNio(), target.toNio())
  }
}
