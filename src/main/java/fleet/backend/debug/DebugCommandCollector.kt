/*
 * Relays each debug command into the session's channel, then discards the continuation kept under
 * the shared suspension id and clears that id.
 */
package fleet.backend.debug

import fleet.protocol.debug.DebugSessionCommand
import fleet.protocol.debug.DebugSuspensionId
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class DebugCommandCollector(
  private val session: DebugSession,
  private val suspensionId: Ref.ObjectRef<DebugSuspensionId?>,
  private val service: XDebugBackendService,
) : FlowCollector<DebugSessionCommand> {
  override suspend fun emit(value: DebugSessionCommand) {
    session.commandsChannel.send(value)
    // Runs only after send returns; a null id skips the removal.
    suspensionId.element?.let(service.continuations::remove)
    suspensionId.element = null
  }
}
