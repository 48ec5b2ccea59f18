package fleet.backend.workspace

import fleet.rpc.core.RpcMessage
import fleet.rpc.server.RpcExecutorMiddleware
import fleet.util.CompressedVectorClock
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

/**
 * Holds each incoming call back until the backend has applied every workspace transaction that the caller had seen
 * when it sent the call (the clock in its "CompressedVectorClock" meta); a call without a clock runs at once.
 */
class RequestsToBackendMiddleware(private val clocks: BackendClocks) : RpcExecutorMiddleware {
  override suspend fun execute(request: RpcMessage.CallRequest, next: suspend (RpcMessage.CallRequest) -> RpcMessage): RpcMessage {
    request.meta["CompressedVectorClock"]
      ?.let { Json.decodeFromJsonElement(CompressedVectorClock.serializer().nullable, it) }
      ?.await(clocks)
    return next(request)
  }
}
