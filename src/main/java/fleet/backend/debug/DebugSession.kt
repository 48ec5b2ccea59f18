package fleet.backend.debug

import com.intellij.xdebugger.XDebugSession
import fleet.protocol.debug.DebugSessionCommand
import fleet.protocol.debug.DebuggerId
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ConflatedBroadcastChannel

/**
 * A started session: its states as the listener reports them (the latest kept for late
 * subscribers) and the commands of its clients, which [execute] hands to the platform session.
 */
class DebugSession(
  val xDebugSession: XDebugSession,
  val debuggerId: DebuggerId,
  val states: ConflatedBroadcastChannel<DebugSessionStateInternal>,
) {
  val commandsChannel: Channel<DebugSessionCommand> = Channel(Channel.UNLIMITED)

  /** The current suspension, or null while the program runs. */
  fun suspension(): DebugSuspension? = (states.valueOrNull as? DebugSessionStateInternal.Suspended)?.suspension

  fun execute(command: DebugSessionCommand) {
    when (command) {
      DebugSessionCommand.Resume -> xDebugSession.resume()
      DebugSessionCommand.Pause -> xDebugSession.pause()
      DebugSessionCommand.StepOver -> xDebugSession.stepOver(false)
      DebugSessionCommand.StepInto -> xDebugSession.stepInto()
      DebugSessionCommand.StepOut -> xDebugSession.stepOut()
      DebugSessionCommand.Stop -> xDebugSession.stop()
    }
  }
}
