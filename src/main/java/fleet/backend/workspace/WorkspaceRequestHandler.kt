package fleet.backend.workspace

import com.intellij.openapi.progress.ProcessCanceledException
import fleet.api.HostId
import fleet.rpc.client.FleetClient
import fleet.rpc.core.RpcMessage
import fleet.rpc.server.RpcExecutorMiddleware
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.concurrent.CancellationException

/**
 * Runs each call that the workspace makes to the backend's services. The backend's code signals cancellation with the
 * platform's [ProcessCanceledException] (see [FleetConnection.runBlocking]); here it becomes the coroutine cancellation
 * again, so that the call is reported as cancelled rather than failed.
 */
internal class WorkspaceRequestHandler(
  private val client: FleetClient,
  private val topologyFlow: MutableStateFlow<PersistentMap<HostId, FsdBackendInfo>>,
  private val ws: BackendWorkspace,
) : RpcExecutorMiddleware {
  override suspend fun execute(request: RpcMessage.CallRequest, next: suspend (RpcMessage.CallRequest) -> RpcMessage): RpcMessage =
    try {
      next(request)
    }
    catch (e: ProcessCanceledException) {
      throw CancellationException("${request.service}.${request.method} was cancelled").apply { initCause(e) }
    }
}
