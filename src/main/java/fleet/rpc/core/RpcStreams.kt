package fleet.rpc.core

import fleet.util.UID
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

/**
 * A stream registered with a connection: [peer] is the route on the other end.
 * A producer sends while the peer's credit ([budget]) lasts; a consumer's elements wait in [inbox].
 */
class InternalStreamDescriptor(val descriptor: StreamDescriptor<*>, val peer: UID) {
  val uid: UID get() = descriptor.uid
  internal val budget = Budget(0)
  internal val inbox = Channel<JsonElement>(Channel.UNLIMITED)
  @Volatile internal var job: Job? = null

  /** Ends the stream on this side with [cause]. */
  fun fail(cause: Throwable) {
    when (descriptor) {
      is StreamDescriptor.Producer -> {
        budget.cancel(CancellationException("Stream $uid unregistered", cause))
        job?.cancel(CancellationException("Stream $uid unregistered", cause))
      }
      is StreamDescriptor.Consumer -> {
        inbox.close(cause)
        if (job == null) descriptor.sink.close(cause)
      }
    }
  }
}

/**
 * The streams of one side of a connection: it serves producers, feeds consumers, and answers the stream messages
 * that arrive. [post] queues a message for the transport without suspending.
 */
class RpcStreams(
  private val scope: CoroutineScope,
  private val origin: UID,
  private val serialization: () -> Serialization,
  private val post: (TransportMessage) -> Unit,
  private val remoteObjects: (peer: UID) -> ((KClass<*>, String) -> Any)?,
) {
  private val streams = ConcurrentHashMap<UID, InternalStreamDescriptor>()

  fun register(descriptor: StreamDescriptor<*>, peer: UID): InternalStreamDescriptor =
    InternalStreamDescriptor(descriptor, peer).also { streams[it.uid] = it }

  fun unregister(uid: UID, callback: (InternalStreamDescriptor) -> Unit) {
    streams.remove(uid)?.let(callback)
  }

  /** Ends every stream with [peer], or every stream when [peer] is null. */
  fun unregisterAll(peer: UID?, cause: Throwable) {
    streams.values.filter { peer == null || it.peer == peer }.forEach { unregister(it.uid) { s -> s.fail(cause) } }
  }

  /** Answers a stream message; false if [message] is of another kind. */
  fun receive(message: RpcMessage): Boolean {
    when (message) {
      is RpcMessage.StreamData -> streams[message.streamId]?.inbox?.trySend(message.data)
      is RpcMessage.StreamNext -> streams[message.streamId]?.budget?.refill(message.count)
      is RpcMessage.StreamClosed -> streams.remove(message.streamId)?.let { stream ->
        when (stream.descriptor) {
          is StreamDescriptor.Producer -> stream.fail(CancellationException("Stream ${stream.uid} cancelled by its consumer"))
          is StreamDescriptor.Consumer -> stream.inbox.close(message.error?.toException())
        }
      }
      else -> return false
    }
    return true
  }

  fun serve(stream: InternalStreamDescriptor, prefetchStrategy: PrefetchStrategy = PrefetchStrategy.default) {
    stream.job = when (val descriptor = stream.descriptor) {
      is StreamDescriptor.Producer -> scope.launch { produce(stream, descriptor) }
      is StreamDescriptor.Consumer -> scope.launch { consume(stream, descriptor, prefetchStrategy) }
    }
  }

  /** Encodes [value] for [peer]; streams inside it are registered, and served once [afterSend] is called. */
  fun <T> encode(serializer: KSerializer<T>, value: T, peer: UID, name: String): Pair<JsonElement, () -> Unit> {
    val (json, nested) = withSerializationContext(name, scope, remoteObjects(peer)) {
      serialization().json.encodeToJsonElement(serializer, value) to SerializationContext.current().streams.toList()
    }
    val registered = nested.map { register(it, peer) }
    return json to { registered.forEach { serve(it) } }
  }

  /** Decodes [json] from [peer]; streams inside it are registered and served at once. */
  fun <T> decode(serializer: KSerializer<T>, json: JsonElement, peer: UID, name: String, prefetchStrategy: PrefetchStrategy = PrefetchStrategy.default): T {
    val (value, nested) = withSerializationContext(name, scope, remoteObjects(peer)) {
      serialization().json.decodeFromJsonElement(serializer, json) to SerializationContext.current().streams.toList()
    }
    nested.forEach { serve(register(it, peer), prefetchStrategy) }
    return value
  }

  private fun send(stream: InternalStreamDescriptor, message: RpcMessage) = post(TransportMessage(origin, stream.peer, message))

  private suspend fun <T> produce(stream: InternalStreamDescriptor, descriptor: StreamDescriptor.Producer<T>) {
    var failure: Throwable? = null
    try {
      descriptor.source.collect { value ->
        stream.budget.withdrawSuspend()
        val (json, serveNested) = encode(descriptor.serializer, value, stream.peer, "Element of ${stream.uid}")
        send(stream, RpcMessage.StreamData(stream.uid, json))
        serveNested()
      }
    }
    catch (e: CancellationException) {
      failure = e
    }
    catch (e: Throwable) {
      logger.trace(e) { "Stream ${stream.uid} failed" }
      failure = e
    }
    // Cancelled by the consumer: it is gone already and hears nothing more.
    if (streams.remove(stream.uid) != null) {
      send(stream, RpcMessage.StreamClosed(stream.uid, failure?.toFailureInfo()))
    }
  }

  private suspend fun <T> consume(stream: InternalStreamDescriptor, descriptor: StreamDescriptor.Consumer<T>, strategy: PrefetchStrategy) {
    var cause: Throwable? = TransportDisconnectedException("Stream ${stream.uid} ended with its connection", null)
    try {
      var batch = strategy.initial
      var taken = 0
      send(stream, RpcMessage.StreamNext(stream.uid, batch))
      while (true) {
        val next = stream.inbox.receiveCatching()
        if (next.isClosed) {
          cause = next.exceptionOrNull()
          break
        }
        val value = decode(descriptor.serializer, next.getOrThrow(), stream.peer, "Element of ${stream.uid}")
        try {
          descriptor.sink.send(value)
        }
        catch (e: Throwable) {
          // The reader went away: the producer stops.
          cause = null
          if (streams.remove(stream.uid) != null) send(stream, RpcMessage.StreamClosed(stream.uid))
          return
        }
        if (++taken == batch) {
          taken = 0
          batch = strategy.next(batch)
          send(stream, RpcMessage.StreamNext(stream.uid, batch))
        }
      }
    }
    finally {
      descriptor.sink.close(cause)
      if (cause is TransportDisconnectedException && streams.remove(stream.uid) != null) send(stream, RpcMessage.StreamClosed(stream.uid))
    }
  }

  companion object {
    private val logger = KLoggers.logger(RpcStreams::class)
  }
}
