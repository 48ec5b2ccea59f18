/*
 * Forwards each internal debug session state to the client channel in protocol form, storing the
 * latest suspension id in the caller's shared ref, then removes the session and closes the client
 * channel once the subscription ends.
 */
package fleet.backend.debug

import fleet.protocol.debug.DebugSessionId
import fleet.protocol.debug.DebugSessionState
import fleet.protocol.debug.DebugSuspensionId
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.consumeEach
import kotlin.jvm.internal.Ref

internal suspend inline fun connectToSession2(statesSub: ReceiveChannel<DebugSessionStateInternal>, service: XDebugBackendService, sessionId: DebugSessionId, clientEventsChannel: Channel<DebugSessionState>, suspensionId: Ref.ObjectRef<DebugSuspensionId?>) {
    statesSub.consumeEach { state ->
        val newState = when (state) {
            is DebugSessionStateInternal.Suspended -> {
                // A later Running state leaves this id in place.
                suspensionId.element = state.suspension.id
                DebugSessionState.Suspended(state.suspension.id)
            }

            is DebugSessionStateInternal.Running -> DebugSessionState.Running
        }
        // Send suspends while the client channel is full, which pauses consumption of states.
        clientEventsChannel.send(newState)
    }
    // Reached only once the state subscription has closed normally
    service.sessionManager().removeSession(sessionId)
    // Closing lets the client's receive loop finish after the last state.
    clientEventsChannel.close()
}
