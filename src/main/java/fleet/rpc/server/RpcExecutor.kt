/*
 * Executes the RPC calls that arrive at a provider route and replies through a posting callback.
 * receive hands stream messages to an RpcStreams, cancels calls on CancelCall or ClientDisposed,
 * and passes each CallRequest to execute. execute resolves the target, picks the method and
 * decodes the arguments synchronously, replying with a failure if any of that throws. The call
 * itself runs in a lazily started job, tracked in calls by request id and caller route; it passes
 * through the middleware, and once the reply is posted the streams found in the result are served.
 */
package fleet.rpc.server

import fleet.rpc.FleetApi
import fleet.rpc.core.InternalStreamDescriptor
import fleet.rpc.core.RemoteObject
import fleet.rpc.core.RpcMessage
import fleet.rpc.core.RpcStreams
import fleet.rpc.core.Serialization
import fleet.rpc.core.SerializationContext
import fleet.rpc.core.StreamDescriptor
import fleet.rpc.core.TransportMessage
import fleet.rpc.core.toFailureInfo
import fleet.util.UID
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonObject
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter
import kotlin.reflect.full.functions

/** A service as the provider serves it: the implementation [instance] of the API [api]. */
data class ServiceImplementation(val api: KClass<out FleetApi>, val instance: FleetApi)

fun interface RpcServiceLocator {
  /**
   * Null means no service at that path; execute then replies with a failure.
   */
  fun resolve(servicePath: String): ServiceImplementation?
}

/** Wraps the execution of each incoming call; [next] executes it. */
interface RpcExecutorMiddleware {
  /**
   * The default passes the request straight to next; the companion inherits it unchanged, so
   * RpcExecutorMiddleware itself works as a pass-through.
   */
  suspend fun execute(request: RpcMessage.CallRequest, next: suspend (RpcMessage.CallRequest) -> RpcMessage): RpcMessage = next(request)

  companion object : RpcExecutorMiddleware
}

/**
 * Needs a SerializationContext set on this thread, because it reads the streams that encoding the
 * result appended there.
 */
internal fun serializeResult(result: Any?, serialization: Serialization, method: KFunction<*>, json: Json): Pair<JsonElement, List<StreamDescriptor<*>>> {
  val encoded = json.encodeToJsonElement(serialization.serializer(method.returnType), result)
  return encoded to SerializationContext.current().streams.toList()
}

/**
 * The provider end of a connection at [route]: executes incoming calls on the services of [services] and on the
 * remote objects they returned, and serves the streams of their arguments and results. [post] queues a reply.
 */
class RpcExecutor(
  val coroutineScope: CoroutineScope,
  private val route: UID,
  private val services: RpcServiceLocator,
  private val serialization: () -> Serialization,
  private val middleware: RpcExecutorMiddleware,
  private val callContext: CoroutineContext,
  private val post: (TransportMessage) -> Unit,
) {
  companion object {
    val logger: KLogger = KLoggers.logger(RpcExecutor::class)
  }

  /**
   * Keyed by path; execute looks here before the locator, so a registered path hides a service
   * with the same name.
   */
  private val remoteObjects = ConcurrentHashMap<String, ServiceImplementation>()
  /**
   * Request id to caller route and job; the route lets ClientDisposed cancel only that client's
   * calls.
   */
  private val calls = ConcurrentHashMap<UID, Pair<UID, kotlinx.coroutines.Job>>()
  /**
   * The proxy factory always yields null, so an argument typed as a RemoteObject fails to decode
   * here with IllegalStateException.
   */
  private val streams = RpcStreams(coroutineScope, route, serialization, post) { null }

  @Suppress("UNCHECKED_CAST")
  fun registerRemoteObject(path: String, klass: KClass<*>, remoteObject: RemoteObject) {
    // The cast of klass is unchecked; a second registration at the same path replaces the first.
    remoteObjects[path] = ServiceImplementation(klass as KClass<out FleetApi>, remoteObject)
  }

  fun unregisterRemoteObject(path: String) {
    remoteObjects.remove(path)
  }

  /**
   * Registers only; nothing here serves the stream.
   */
  fun registerStream(descriptor: StreamDescriptor<*>, clientId: UID): InternalStreamDescriptor = streams.register(descriptor, clientId)

  /** Handles one incoming message; a call is decoded here, in order, and executed in its own coroutine. */
  fun receive(message: TransportMessage) {
    val rpc = message.message
    if (streams.receive(rpc)) return
    when (rpc) {
      is RpcMessage.CallRequest -> execute(message.origin, rpc)
      is RpcMessage.CancelCall -> calls.remove(rpc.requestId)?.second?.cancel()
      is RpcMessage.ClientDisposed -> {
        // The keys are copied before any removal, and each removed job is cancelled; calls from
        // other routes stay.
        calls.filterValues { it.first == rpc.route }.keys.forEach { calls.remove(it)?.second?.cancel() }
        streams.unregisterAll(rpc.route, CancellationException("Client ${rpc.route} went away"))
      }
      else -> logger.warn { "Unexpected message $message" }
    }
  }

  private fun execute(origin: UID, request: RpcMessage.CallRequest) {
    fun reply(reply: RpcMessage) = post(TransportMessage(route, origin, reply))
    val serialization = serialization()
    val prepared = runCatching {
      val service = remoteObjects[request.service] ?: services.resolve(request.service)
                    ?: throw IllegalArgumentException("No service ${request.service} at $route")
      val arguments = request.args.jsonObject
      // An overload matches when every value parameter other than a CoroutineScope has its name
      // among the argument keys; extra keys are ignored. With foo(a) and foo(a, b), {a} picks
      // foo(a), but {a, b} matches both, so singleOrNull gives null and the call fails.
      val method = service.api.functions.singleOrNull { function ->
        function.name == request.method && function.parameters.filter { it.kind == KParameter.Kind.VALUE && it.type.classifier != CoroutineScope::class }
          .all { it.name in arguments }
      } ?: throw IllegalArgumentException("No method ${request.method} in ${request.service}")
      // CoroutineScope parameters get the executor's scope. Other arguments are decoded now, in
      // message order, and the streams inside them are registered and served before the call
      // starts.
      val args = method.parameters.filter { it.kind == KParameter.Kind.VALUE }.map { parameter ->
        if (parameter.type.classifier == CoroutineScope::class) coroutineScope
        else streams.decode(serialization.serializer(parameter.type), arguments[parameter.name] ?: JsonNull, origin, "Argument ${parameter.name} of ${request.requestId}")
      }
      Triple(service, method, args)
    }
    val (service, method, args) = prepared.getOrElse { return reply(RpcMessage.CallFailure(request.requestId, it.toFailureInfo())) }
    // Started lazily so that the entry in calls is in place before the body can run and remove it.
    val job = coroutineScope.launch(callContext, start = CoroutineStart.LAZY) {
      val returnedStreams = mutableListOf<InternalStreamDescriptor>()
      val result = try {
        middleware.execute(request) { r ->
          @Suppress("UNCHECKED_CAST")
          ProcessRpcMessageResult(method, service.instance, args as List<Any>, this@RpcExecutor, r, serialization, serialization.json, returnedStreams, origin).invoke(r)
        }
      }
      catch (e: Throwable) {
        // A cancellation of this job by CancelCall or ClientDisposed ends it without a reply; a
        // CancellationException thrown while the job is still active is reported as a failure.
        if (e is CancellationException && !isActive) throw e
        // Unwraps nested InvocationTargetExceptions: an IOException wrapped twice is reported as
        // the IOException.
        val cause = generateSequence(e) { (it as? InvocationTargetException)?.targetException }.last()
        logger.debug(cause) { "Call ${request.service}/${request.method} failed" }
        RpcMessage.CallFailure(request.requestId, cause.toFailureInfo())
      }
      calls.remove(request.requestId)
      reply(result)
      // Served after the reply is posted, so their elements follow the result in post order.
      returnedStreams.forEach { streams.serve(it) }
    }
    calls[request.requestId] = origin to job
    // Also removes the entry when the job is cancelled, because the body then exits without
    // reaching the removal above.
    job.invokeOnCompletion { calls.remove(request.requestId) }
    job.start()
  }
}
