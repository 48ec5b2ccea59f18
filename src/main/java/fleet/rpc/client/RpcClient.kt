/*
 * Client side of the RPC protocol: call encodes value arguments to JSON, records the request in
 * outgoingRpc and queues it on the requests channel, then suspends. work must be running for
 * anything to move; one coroutine sends queued messages over the transport while the other hands
 * incoming messages to receive, which resumes the waiting caller with a result or failure. When
 * work ends, every pending request and stream is failed with a disconnect.
 */
package fleet.rpc.client

import fleet.rpc.core.InternalStreamDescriptor
import fleet.rpc.core.PrefetchStrategy
import fleet.rpc.core.RpcMessage
import fleet.rpc.core.RpcStreams
import fleet.rpc.core.Serialization
import fleet.rpc.core.SerializationContext
import fleet.rpc.core.Transport
import fleet.rpc.core.TransportMessage
import fleet.rpc.core.toException
import fleet.rpc.core.withSerializationContext
import fleet.util.UID
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import io.opentelemetry.api.GlobalOpenTelemetry
import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.StatusCode
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.reflect.KClass
import kotlin.reflect.KParameter

/** What a proxy calls: sends [call] and returns its decoded result; [remoteObjects] makes proxies of returned remote objects. */
interface IRpcClient {
  suspend fun call(call: Call, remoteObjects: (KClass<*>, String) -> Any): Any?
}

/**
 * Returns [client] as it is, with no wrapping.
 */
fun promisingRpcClient(client: IRpcClient): IRpcClient = client

/** Sees every call request before it is sent, and every call result before the caller gets it. */
interface RpcInterceptor {
  /**
   * The defaults pass everything through, so an implementation can override just one hook.
   */
  suspend fun interceptCallRequest(request: RpcMessage.CallRequest): RpcMessage.CallRequest = request
  /**
   * Runs in a launched coroutine before the caller resumes; if it throws, the caller gets that
   * exception instead of the result.
   */
  suspend fun interceptCallResult(displayName: String, result: RpcMessage.CallResult) {}

  companion object : RpcInterceptor
}

/**
 * A call whose context has no such element uses [default].
 */
class RpcStrategyContextElement(val prefetchStrategy: PrefetchStrategy) : AbstractCoroutineContextElement(RpcStrategyContextElement) {
  companion object : CoroutineContext.Key<RpcStrategyContextElement> {
    val default: RpcStrategyContextElement = RpcStrategyContextElement(PrefetchStrategy.default)
  }
}

/** Calls made in [body] let the streams they receive prefetch by [strategy]. */
suspend fun <T> withPrefetchStrategy(strategy: PrefetchStrategy, body: suspend CoroutineScope.() -> T): T =
  withContext(RpcStrategyContextElement(strategy), body)

/**
 * Whatever the cause, removes the request and sends CancelCall; if the request already finished,
 * cancelRequest returns without sending.
 */
internal class RequestCancelHandler(private val client: RpcClient, private val requestId: UID) : CompletionHandler {
  override fun invoke(cause: Throwable?) = client.cancelRequest(requestId)
}

/**
 * Fails the stream with the cause given at construction; passed to unregisterStream.
 */
class StreamUnregisterCallback(private val cause: Throwable) : (InternalStreamDescriptor) -> Unit {
  override fun invoke(stream: InternalStreamDescriptor) = stream.fail(cause)
}

/**
 * The client end of a connection: sends calls from [origin] over [transport], matches their results, serves and
 * receives their streams, and cancels them when the caller does.
 */
class RpcClient(
  private val coroutineScope: CoroutineScope,
  private val transport: Transport<TransportMessage>,
  private val serialization: () -> Serialization,
  val origin: UID,
  private val requestInterceptor: RpcInterceptor,
) : IRpcClient {
  companion object {
    val logger: KLogger = KLoggers.logger(RpcClient::class)
  }

  /**
   * Pending requests with their tracing spans. Result, failure, disconnect and cancel each take
   * the entry with remove(...) ?: return, so only the first of them resumes the continuation and
   * ends the span.
   */
  val outgoingRpc: MutableMap<UID, Pair<OutgoingRequest, Span>> = ConcurrentHashMap()
  /**
   * Remote-object factory for each route, overwritten by each call on that route; streams look it
   * up when decoding.
   */
  private val proxies = ConcurrentHashMap<UID, (KClass<*>, String) -> Any>()
  /**
   * Messages to send, each with an optional callback told how the send went. Unlimited capacity
   * means trySend from non-suspending code fails only once the channel is closed.
   */
  private val requests = Channel<Pair<TransportMessage, ((Throwable?) -> Unit)?>>(Channel.UNLIMITED, onUndeliveredElement = RequestsChannelHandler)
  /**
   * Stream traffic is queued through requests with no callback.
   */
  private val streams = RpcStreams(coroutineScope, origin, serialization, { requests.trySend(it to null) }, { proxies[it] })

  /**
   * Returns only by throwing: the receive loop ends either by the peer closing incoming or by an
   * error, and both end in the catch below.
   */
  suspend fun work() {
    val disconnected = RpcClientDisconnectedException("Connection closed", null)
    try {
      coroutineScope {
        launch {
          for ((message, callback) in requests) {
            try {
              transport.outgoing.send(message)
            }
            catch (e: Throwable) {
              // The callback learns of the failure before the rethrow fails the scope and with it
              // the receive loop.
              callback?.invoke(e)
              throw e
            }
            callback?.invoke(null)
          }
        }
        for (message in transport.incoming) receive(message)
        // The preallocated exception marks a normal close so the catch can tell it from a failure.
        throw disconnected
      }
    }
    catch (e: Throwable) {
      // Anything else, such as an IOException from the transport, becomes
      // RpcClientDisconnectedException("Connection failed", e).
      val cause = if (e === disconnected) e else RpcClientDisconnectedException("Connection failed", e)
      transport.outgoing.close()
      requests.close(cause)
      // Closing with the cause and then cancelling drops what is still queued, so any later
      // trySend fails at once.
      requests.cancel()
      // A snapshot of the keys, because failRequest removes entries while this loops.
      for (requestId in outgoingRpc.keys.toList()) failRequest(requestId, cause)
      streams.unregisterAll(null, cause)
      // Cancellation is rethrown as is so it keeps propagating; all else surfaces as the
      // disconnect.
      throw if (e is CancellationException) e else cause
    }
  }

  private fun receive(message: TransportMessage) {
    val rpc = message.message
    // Stream messages are consumed by streams and go no further.
    if (streams.receive(rpc)) return
    when (rpc) {
      is RpcMessage.CallResult -> {
        // A result for an id no longer pending, because it was cancelled or already failed, is
        // dropped.
        val (request, span) = outgoingRpc.remove(rpc.requestId) ?: return
        val result = runCatching {
          streams.decode(serialization().serializer(request.returnType), rpc.result, request.route, "Result of ${rpc.requestId}", request.prefetchStrategy)
        }
        // receive is not a suspend function, so the suspending interceptor and the resume run in a
        // new coroutine.
        coroutineScope.launch {
          // mapCatching leaves a decoding failure as is and lets an interceptor exception replace
          // the result.
          val intercepted = result.mapCatching { requestInterceptor.interceptCallResult(request.call.method, rpc); it }
          span.end()
          request.continuation.resumeWith(intercepted)
        }
      }
      is RpcMessage.CallFailure -> {
        val (request, span) = outgoingRpc.remove(rpc.requestId) ?: return
        span.setStatus(StatusCode.ERROR, rpc.error.className).end()
        request.continuation.resumeWithException(rpc.error.toException())
      }
      is RpcMessage.ClientDisposed -> {
        val cause = RpcClientDisconnectedException("Route ${rpc.route} went away", null)
        // Only requests and streams on the disposed route fail; filterValues builds a copy, so
        // removing entries while iterating is fine.
        outgoingRpc.filterValues { it.first.route == rpc.route }.keys.forEach { failRequest(it, cause) }
        streams.unregisterAll(rpc.route, cause)
      }
      else -> logger.warn { "Unexpected message $message" }
    }
  }

  private fun failRequest(requestId: UID, cause: Throwable) {
    val (request, span) = outgoingRpc.remove(requestId) ?: return
    span.setStatus(StatusCode.ERROR, cause.toString()).end()
    request.continuation.resumeWithException(cause)
  }

  /**
   * Does not resume the continuation; sends CancelCall so the provider can stop the work.
   */
  internal fun cancelRequest(requestId: UID) {
    val (request, span) = outgoingRpc.remove(requestId) ?: return
    span.setStatus(StatusCode.ERROR, "Cancelled").end()
    requests.trySend(TransportMessage(origin, request.route, RpcMessage.CancelCall(requestId)) to null)
  }

  fun serveStream(stream: InternalStreamDescriptor, prefetchStrategy: PrefetchStrategy) = streams.serve(stream, prefetchStrategy)

  fun unregisterStream(uid: UID, callback: StreamUnregisterCallback) = streams.unregister(uid, callback)

  override suspend fun call(call: Call, remoteObjects: (KClass<*>, String) -> Any): Any? {
    // With no strategy in the context, the default is used.
    val rpcStrategy = coroutineContext[RpcStrategyContextElement] ?: RpcStrategyContextElement.default
    proxies[call.route] = remoteObjects
    val requestId = UID.random()
    val serialization = serialization()
    // Only value parameters are encoded, so the receiver is left out; arguments are paired with
    // them by position.
    val parameters = call.signature.parameters.filter { it.kind == KParameter.Kind.VALUE }
    val (args, streamParameters) = withSerializationContext("Arguments of $requestId", coroutineScope, remoteObjects) {
      // CoroutineScope parameters are not sent, and each remaining argument is keyed by its
      // parameter name in the JSON object.
      val args = parameters.zip(call.arguments).filter { (parameter, _) -> parameter.type.classifier != CoroutineScope::class }.associate { (parameter, value) ->
        parameter.name!! to serialization.json.encodeToJsonElement(serialization.serializer(parameter.type), value)
      }
      // Streams created while encoding arguments are collected here so they can be registered with
      // the call.
      JsonObject(args) to SerializationContext.current().streams.toList()
    }
    // The interceptor may replace the request, but outgoingRpc stays keyed by requestId.
    val request = requestInterceptor.interceptCallRequest(RpcMessage.CallRequest(requestId, call.service, call.signature.method, args))
    val span = GlobalOpenTelemetry.getTracer("fleet.rpc").spanBuilder(call.display()).startSpan()
    return suspendCancellableCoroutine { continuation ->
      val outgoingRequest = OutgoingRequest(call.route, request, continuation, call.signature.returnType, rpcStrategy.prefetchStrategy, streamParameters)
      val registered = streamParameters.map { streams.register(it, call.route) }
      // The entry is stored before the request is queued, so a result arriving right after sending
      // finds it.
      outgoingRpc[requestId] = outgoingRequest to span
      val handler = CallFailureHandler(outgoingRequest, registered, this, rpcStrategy, requestId)
      // trySend fails only once work has closed the channel; the handler then gets a disconnect as
      // if sending had failed.
      if (!requests.trySend(TransportMessage(origin, call.route, request) to handler).isSuccess) {
        handler(RpcClientDisconnectedException("Request channel closed", null))
      }
    }
  }
}
