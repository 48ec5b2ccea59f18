package fleet.rpc.core

import fleet.util.UID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The routed envelope: a message from the route [origin] to the route [destination].
 */
@Serializable
data class TransportMessage(val origin: UID, val destination: UID, val message: RpcMessage)

/**
 * The failure of a call or a stream, as it travels: the class name of the exception and its message.
 */
@Serializable
data class FailureInfo(val className: String, val message: String? = null, val stackTrace: String? = null)

@Serializable
sealed class RpcMessage {
  /** A call of [method] on the service or remote object at [service]; [args] is a JSON object by parameter name. */
  @Serializable
  @SerialName("call")
  data class CallRequest(
    val requestId: UID,
    val service: String,
    val method: String,
    val args: JsonElement,
    val meta: Map<String, JsonElement> = emptyMap(),
  ) : RpcMessage()

  @Serializable
  @SerialName("result")
  data class CallResult(val requestId: UID, val result: JsonElement, val meta: Map<String, JsonElement> = emptyMap()) : RpcMessage()

  @Serializable
  @SerialName("failure")
  data class CallFailure(val requestId: UID, val error: FailureInfo) : RpcMessage()

  /** The caller gave up on the call: the provider cancels it. */
  @Serializable
  @SerialName("cancel")
  data class CancelCall(val requestId: UID) : RpcMessage()

  /** One element of a stream, from its producer. */
  @Serializable
  @SerialName("data")
  data class StreamData(val streamId: UID, val data: JsonElement) : RpcMessage()

  /** From the consumer: the producer may send [count] more elements. */
  @Serializable
  @SerialName("next")
  data class StreamNext(val streamId: UID, val count: Int) : RpcMessage()

  /** From the producer: the stream ended, with [error] if it failed. From the consumer: the producer must stop. */
  @Serializable
  @SerialName("close")
  data class StreamClosed(val streamId: UID, val error: FailureInfo? = null) : RpcMessage()

  /** The route [route] went away: its calls and streams end. */
  @Serializable
  @SerialName("dispose")
  data class ClientDisposed(val route: UID) : RpcMessage()
}
