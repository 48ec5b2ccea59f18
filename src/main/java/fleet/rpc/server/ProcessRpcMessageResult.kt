/*
 * Runs one RPC call on a service object and turns its return value into a CallResult reply. invoke
 * calls the method with the stored args, registers a returned RemoteObject, and unregisters the
 * service on clientDispose. It then serializes the result and registers, for this client, each
 * stream that serialization reports, appending them to the shared registeredStreams list.
 */
package fleet.rpc.server

import fleet.rpc.core.InternalStreamDescriptor
import fleet.rpc.core.RemoteObject
import fleet.rpc.core.RpcMessage
import fleet.rpc.core.Serialization
import fleet.rpc.core.StreamDescriptor
import fleet.rpc.core.withSerializationContext
import fleet.util.UID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlin.reflect.KFunction
import kotlin.reflect.full.callSuspend
import kotlin.reflect.jvm.jvmErasure

internal class ProcessRpcMessageResult(
  private val method: KFunction<*>,
  private val service: Any,
  private val args: List<Any>,
  private val executor: RpcExecutor,
  private val message: RpcMessage,
  private val serialization: Serialization,
  private val json: Json,
  private val registeredStreams: MutableList<InternalStreamDescriptor>,
  private val clientId: UID,
) {
  suspend operator fun invoke(request: RpcMessage.CallRequest): RpcMessage {
    val result = method.callSuspend(service, *args.toTypedArray())
    if (result is RemoteObject) {
      // Registered under the erased declared return type of the method, not the object's runtime
      // class.
      executor.registerRemoteObject(result.path, method.returnType.jvmErasure, result)
    }
    // a remote object disposed by the client is no longer served
    if (service is RemoteObject && request.method == "clientDispose") {
      executor.unregisterRemoteObject(service.path)
    }

    // The serialization context is labelled with the request id of the stored message.
    val (encodedValue, returnedStreams) = withSerializationContext<Pair<JsonElement, List<StreamDescriptor<*>>>>(context = "Result of ${(message as RpcMessage.CallRequest).requestId}",
                                                                                                                 scope = executor.coroutineScope) {
      serializeResult(result, serialization, method, json)
    }
    // Streams are registered only once serialization has returned.
    returnedStreams.forEach { returnedStreamDescriptor ->
      val internal = executor.registerStream(returnedStreamDescriptor, clientId)
      registeredStreams += internal
    }

    // The check skips building the trace string when tracing is off.
    if (RpcExecutor.logger.isTraceEnabled) {
      RpcExecutor.logger.trace("Sending result: requestId=${request.requestId}, result=$result")
    }

    return RpcMessage.CallResult(request.requestId, encodedValue)
  }
}
