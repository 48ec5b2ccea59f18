/*
 * Turns rename conflicts for the session's PSI usages into protocol RenameConflict messages on a
 * channel. Usage pointers that no longer dereference, or aren't PsiRenameUsage, are dropped, as
 * are usages without a protocol form; each conflict is sent separately.
 */
package fleet.backend.codeinsight

import com.intellij.model.Pointer
import com.intellij.refactoring.rename.api.PsiRenameUsage
import com.intellij.refactoring.rename.api.RenameUsage
import fleet.protocol.code.rename.RenameConflict
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.onFailure
import kotlinx.coroutines.channels.trySendBlocking

// Sends every conflict that renaming the session's PSI usages to newName would cause.
internal class RenameConflictSender(
  private val session: BackendRenamer.RenamerData,
  private val newName: String,
  private val conflicts: SendChannel<RenameConflict>,
) : () -> Unit {

  /**
   * Runs on the caller's thread and blocks it while the channel lacks room, because
   * trySendBlocking waits rather than suspending.
   */
  override fun invoke() {
    session.usages.get()
      .mapNotNull { pointer ->
        pointer.dereference()
      }
      .filterIsInstance<PsiRenameUsage>()
      .forEach { usage ->
        val fleetProtocolUsage = usage.toProtocolUsage() ?: return@forEach
        // A usage with several conflicts yields several messages sharing one protocol usage; a
        // failed send, such as to a closed channel, throws IllegalStateException.
        usage.conflicts(newName)
          .forEach { conflict ->
            conflicts.trySendBlocking(
              RenameConflict(
                usage = fleetProtocolUsage,
                conflictText = conflict.description(),
              )
            )
              .onFailure { ex ->
                throw IllegalStateException(ex)
              }
          }
      }
  }
}
