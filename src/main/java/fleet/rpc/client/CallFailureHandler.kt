/*
 * Shares the client's outgoingRpc map, keyed by requestId, with the code that queues calls. A
 * TransportDisconnectedException anywhere in the failure's cause chain reaches the caller as
 * RpcClientDisconnectedException; any other failure passes through unchanged.
 */
package fleet.rpc.client

import fleet.rpc.core.InternalStreamDescriptor
import fleet.rpc.core.TransportDisconnectedException
import fleet.util.UID
import fleet.util.causeOfType

import io.opentelemetry.api.trace.StatusCode

import kotlin.coroutines.resumeWithException

// Runs once the call request has been handed to the transport: on success starts serving the call's streams,
// on failure drops the pending call and fails its continuation.
internal class CallFailureHandler(
  private val outgoingRequest: OutgoingRequest,
  private val streamDescriptors: List<InternalStreamDescriptor>,
  private val client: RpcClient,
  private val rpcStrategy: RpcStrategyContextElement,
  private val requestId: UID
) : (Throwable?) -> Unit {

  override fun invoke(cause: Throwable?) {
    if (cause == null) {
      RpcClient.logger.trace { "Request sent ${outgoingRequest.call}" }
      // The cancellation handler for this requestId is attached only after a successful send.
      outgoingRequest.continuation.invokeOnCancellation(RequestCancelHandler(client, requestId))

      for (streamDescriptor in streamDescriptors) {
        // Streams are served only once the request has been sent, each using the strategy's
        // prefetch setting.
        client.serveStream(streamDescriptor, prefetchStrategy = rpcStrategy.prefetchStrategy)
      }

      return
    }
    val rpcClientException = cause.causeOfType(TransportDisconnectedException::class)?.let { disconnected ->
      RpcClientDisconnectedException(null, disconnected)
    } ?: cause
    RpcClient.logger.trace(rpcClientException) { "Failed to send request $requestId with exception, remove it from queue" }

    // If the entry is already gone, remove returns null and nothing here resumes the continuation
    // or ends the span.
    client.outgoingRpc.remove(requestId)?.let { (request, callSpan) ->
      callSpan.setStatus(StatusCode.ERROR, "Failed to send call request: ${rpcClientException.stackTraceToString()}").end()

      // Each stream registered for the call is unregistered with the same exception the caller
      // receives.
      for (streamParameter in request.streamParameters) {
        client.unregisterStream(streamParameter.uid, StreamUnregisterCallback(rpcClientException))
      }

      request.continuation.resumeWithException(rpcClientException)
    }
  }
}
