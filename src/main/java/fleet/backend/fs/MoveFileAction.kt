/*
 * Moves source to target with no copy options, so the move fails if the target already exists.
 */
package fleet.backend.fs

import fleet.api.ProtocolPath

import java.nio.file.Files

internal class MoveFileAction(private val source: ProtocolPath, private val target: ProtocolPath) : () -> Unit {
  override fun invoke() {
    Files.move(source.toNio(), target.toNio())
  }
}
