package fleet.rpc.core

import fleet.rpc.client.RpcClientDisconnectedException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select

/**
 * Executes [body] until it completes on its own or a disconnect command arrives through [control].
 * Whichever finishes first decides the outcome: a finished body cancels the pending command,
 * a disconnect command closes the transport.
 */
private suspend fun CoroutineScope.debugDisconnectBody(
  body: suspend CoroutineScope.(Transport<TransportMessage>) -> Unit,
  control: StateFlow<DebugConnectionState>,
  transport: Transport<TransportMessage>,
) {
  val bodyJob = launch { runBody(body, transport) }
  val disconnectCommand = async { awaitDisconnectCommand(control) }
  select<Unit> {
    // Cancel the pending wait, or it stays a running child of this scope after the body finishes.
    bodyJob.onJoin { disconnectCommand.cancel() }
    // The body job is not cancelled here; closing the transport is the only disconnect signal.
    disconnectCommand.onJoin { transport.close(RpcClientDisconnectedException()) }
  }
}
