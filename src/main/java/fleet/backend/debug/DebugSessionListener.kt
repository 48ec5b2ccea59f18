/*
 * Bridges an XDebugSession's lifecycle callbacks to channels. A pause publishes a Suspended state
 * wrapping the current suspend context under a fresh random suspension id. A resume publishes
 * Running, and a stop closes the events channel and cancels the commands channel. Because the
 * events channel is conflated, subscribers see only the latest state.
 */
package fleet.backend.debug

import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebugSessionListener
import fleet.protocol.debug.DebugSessionCommand
import fleet.protocol.debug.DebugSessionId
import fleet.protocol.debug.DebugSuspensionId
import fleet.util.UID
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ConflatedBroadcastChannel
import kotlinx.coroutines.channels.trySendBlocking

class DebugSessionListener(
  private val xDebugSession: XDebugSession,
  private val eventsChannel: ConflatedBroadcastChannel<DebugSessionStateInternal>,
  private val debugSessionId: DebugSessionId,
  private val commandsChannel: Channel<DebugSessionCommand>,
) : XDebugSessionListener {
  override fun sessionPaused() {
    // A pause without a suspend context throws IllegalArgumentException here, before any state is
    // published.
    requireNotNull(xDebugSession.suspendContext)

    XDebugBackendService.logger.trace { "session $debugSessionId paused" }
    val suspension = DebugSuspension(xDebugSession.suspendContext!!, DebugSuspensionId(UID.random()))
    eventsChannel.trySendBlocking(DebugSessionStateInternal.Suspended(suspension))
  }

  override fun stackFrameChanged() { }

  override fun sessionResumed() {
    XDebugBackendService.logger.trace { "session $debugSessionId resumed}" }
    eventsChannel.trySendBlocking(DebugSessionStateInternal.Running)
  }

  override fun sessionStopped() {
    XDebugBackendService.logger.trace { "session $debugSessionId stopped" }
    // Closing ends every subscriber's stream, so later sends from this listener deliver nothing.
    eventsChannel.close()
    commandsChannel.cancel()
  }
}
