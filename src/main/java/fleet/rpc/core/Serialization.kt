/*
 * Turns call arguments and results into protocol JSON, with streams and remote objects sent as
 * references instead of their contents. Serialization.serializer picks a reference serializer for
 * Flow, ReceiveChannel, SendChannel, Deferred and RemoteObject types, and hands every other type
 * to the module. Each stream serializer writes or reads a UID string and appends a
 * StreamDescriptor to the SerializationContext of the current thread, so it works only inside
 * withSerializationContext. Afterwards the caller reads the collected descriptors to register and
 * serve the streams. A remote object is written as its path and read back through the context's
 * proxy factory.
 */
package fleet.rpc.core

import fleet.util.UID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.SerializersModuleBuilder
import kotlinx.serialization.serializer
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.full.isSubclassOf

/**
 * The protocol's JSON: a kotlinx [Json] over the [SerializersModule] that [registerSerializers] fills
 * (for example with `registerProtocolSerializers`).
 */
class Serialization(registerSerializers: SerializersModuleBuilder.() -> Unit = {}) {
  // Built once per instance from registerSerializers; both json and the fallback branch of
  // serializer(type) resolve through it.
  val module: SerializersModule = SerializersModule { registerSerializers() }
  // ignoreUnknownKeys accepts fields this side does not know, encodeDefaults writes default-valued
  // properties too, and allowStructuredMapKeys permits map keys that are not primitives.
  val json: Json = Json {
    serializersModule = module
    ignoreUnknownKeys = true
    encodeDefaults = true
    allowStructuredMapKeys = true
  }

  /** The serializer of a parameter or return type; streams and remote objects travel as references. */
  @Suppress("UNCHECKED_CAST")
  fun serializer(type: KType): KSerializer<Any?> {
    // Null when the classifier is a type parameter and not a class; such a type falls through to
    // the module.
    val klass = type.classifier as? KClass<*>
    // Resolves a type argument recursively, so Flow<Deferred<T>> nests a DeferredSerializer inside
    // a FlowSerializer; a star projection has no type and fails with IllegalArgumentException.
    fun argument(i: Int) = serializer(requireNotNull(type.arguments[i].type) { "Star projection in $type" })
    val s: KSerializer<*> = when {
      klass == Flow::class -> FlowSerializer(argument(0))
      klass == ReceiveChannel::class -> ReceiveChannelSerializer(argument(0))
      klass == SendChannel::class -> SendChannelSerializer(argument(0))
      klass == Deferred::class -> DeferredSerializer(argument(0))
      // Any subtype of RemoteObject travels as a path, whatever serializers the module holds for
      // it.
      klass != null && klass.isSubclassOf(RemoteObject::class) -> RemoteObjectSerializer(klass)
      else -> return module.serializer(type)
    }
    // Only the reference serializers need wrapping for a nullable type such as Flow<Int>?; the
    // module branch has already returned.
    return (if (type.isMarkedNullable) (s as KSerializer<Any>).nullable else s) as KSerializer<Any?>
  }
}

/**
 * A stream met while a value was encoded or decoded. A [Producer] is read on this side and its elements are sent to
 * the peer; a [Consumer] receives the peer's elements into [Consumer.sink].
 */
sealed class StreamDescriptor<T>(val uid: UID, val serializer: KSerializer<T>) {
  class Producer<T>(uid: UID, serializer: KSerializer<T>, val source: Flow<T>) : StreamDescriptor<T>(uid, serializer)
  class Consumer<T>(uid: UID, serializer: KSerializer<T>, val sink: SendChannel<T>) : StreamDescriptor<T>(uid, serializer)
}

/**
 * What the stream serializers see while a message is encoded or decoded: where the streams they meet are collected,
 * the scope that decoded deferreds live in, and how a decoded remote object becomes a proxy.
 */
class SerializationContext(
  val name: String,
  val scope: CoroutineScope,
  val remoteObjects: ((KClass<*>, String) -> Any)?,
) {
  /**
   * Filled in encounter order by encodeStream and decodeStream; callers copy it out after encoding
   * or decoding to register the streams.
   */
  val streams: MutableList<StreamDescriptor<*>> = mutableListOf()

  companion object {
    // Per thread, not per coroutine: the body given to with is not a suspend function, so a
    // context cannot be carried across a thread switch while it is set.
    private val current = ThreadLocal<SerializationContext?>()

    fun current(): SerializationContext =
      current.get() ?: throw IllegalStateException("Streams and remote objects are serialized only inside an RPC call")

    // Saves and restores the previous context, even if body throws, so nested calls each see their
    // own stream list and the outer context is back when the inner one returns.
    internal fun <T> with(context: SerializationContext, body: () -> T): T {
      val previous = current.get()
      current.set(context)
      try {
        return body()
      }
      finally {
        current.set(previous)
      }
    }
  }
}

/**
 * context is only a label; scope receives the coroutines that DeferredSerializer launches, and a
 * null remoteObjects makes RemoteObjectSerializer fail on decode.
 */
fun <T> withSerializationContext(
  context: String,
  scope: CoroutineScope,
  remoteObjects: ((KClass<*>, String) -> Any)? = null,
  body: () -> T,
): T = SerializationContext.with(SerializationContext(context, scope, remoteObjects), body)

private fun streamDescriptor(name: String) = PrimitiveSerialDescriptor(name, PrimitiveKind.STRING)

private fun <T> Encoder.encodeStream(descriptor: (UID) -> StreamDescriptor<T>) {
  // A fresh random UID per encoded stream; the same value names the descriptor and is written as
  // the JSON string that the peer decodes.
  val uid = UID.random()
  SerializationContext.current().streams += descriptor(uid)
  encodeString(uid.id)
}

private fun <T> Decoder.decodeStream(descriptor: (UID) -> StreamDescriptor<T>) {
  // The peer's UID string becomes the id of the local descriptor, so both ends address the stream
  // by the same id.
  SerializationContext.current().streams += descriptor(UID(decodeString()))
}

class FlowSerializer<T>(private val elementSerializer: KSerializer<T>) : KSerializer<Flow<T>> {
  override val descriptor: SerialDescriptor = streamDescriptor("fleet.rpc.core.Flow")
  /**
   * The flow itself becomes the producer's source and is collected only once the stream is served.
   */
  override fun serialize(encoder: Encoder, value: Flow<T>) =
    encoder.encodeStream { StreamDescriptor.Producer(it, elementSerializer, value) }

  /**
   * A rendezvous channel: each element forwarded by the consumer waits until the collector takes
   * it, and consumeAsFlow lets the returned flow be collected only once.
   */
  override fun deserialize(decoder: Decoder): Flow<T> {
    val channel = Channel<T>()
    decoder.decodeStream { StreamDescriptor.Consumer(it, elementSerializer, channel) }
    return channel.consumeAsFlow()
  }
}

class ReceiveChannelSerializer<T>(private val elementSerializer: KSerializer<T>) : KSerializer<ReceiveChannel<T>> {
  override val descriptor: SerialDescriptor = streamDescriptor("fleet.rpc.core.ReceiveChannel")
  /**
   * Wrapped with consumeAsFlow, so serving the stream consumes the channel and cancels it when
   * collection ends.
   */
  override fun serialize(encoder: Encoder, value: ReceiveChannel<T>) =
    encoder.encodeStream { StreamDescriptor.Producer(it, elementSerializer, value.consumeAsFlow()) }

  override fun deserialize(decoder: Decoder): ReceiveChannel<T> {
    val channel = Channel<T>()
    decoder.decodeStream { StreamDescriptor.Consumer(it, elementSerializer, channel) }
    return channel
  }
}

/**
 * Direction is reversed: the local SendChannel receives the peer's elements, so it is described as
 * a Consumer, while the decoded side gets a channel whose contents it produces back to the peer.
 */
class SendChannelSerializer<T>(private val elementSerializer: KSerializer<T>) : KSerializer<SendChannel<T>> {
  override val descriptor: SerialDescriptor = streamDescriptor("fleet.rpc.core.SendChannel")
  override fun serialize(encoder: Encoder, value: SendChannel<T>) =
    encoder.encodeStream { StreamDescriptor.Consumer(it, elementSerializer, value) }

  override fun deserialize(decoder: Decoder): SendChannel<T> {
    // Buffered, so the code writing to the returned channel does not wait on each element while
    // the producer waits for credit.
    val channel = Channel<T>(Channel.BUFFERED)
    decoder.decodeStream { StreamDescriptor.Producer(it, elementSerializer, channel.consumeAsFlow()) }
    return channel
  }
}

class DeferredSerializer<T>(private val elementSerializer: KSerializer<T>) : KSerializer<Deferred<T>> {
  override val descriptor: SerialDescriptor = streamDescriptor("fleet.rpc.core.Deferred")
  /**
   * Sent as a one-element stream: the producer awaits the deferred and emits its value, or fails
   * the stream with the deferred's exception.
   */
  override fun serialize(encoder: Encoder, value: Deferred<T>) =
    encoder.encodeStream { StreamDescriptor.Producer(it, elementSerializer, flow { emit(value.await()) }) }

  override fun deserialize(decoder: Decoder): Deferred<T> {
    // Capacity 1 holds the single value, so the consumer's send does not wait for the coroutine
    // below.
    val channel = Channel<T>(1)
    decoder.decodeStream { StreamDescriptor.Consumer(it, elementSerializer, channel) }
    val deferred = CompletableDeferred<T>()
    // Runs in the context's scope, so the deferred completes only while that scope lives; a stream
    // that closes before any value, or with a failure, completes it exceptionally.
    SerializationContext.current().scope.launch {
      runCatching { channel.receive() }.fold({ deferred.complete(it) }, { deferred.completeExceptionally(it) })
      // After the value, keeps reading until the stream closes.
      channel.consumeEach { }
    }
    return deferred
  }
}

/** A remote object travels as its path; the receiving side gets a proxy of it. */
internal class RemoteObjectSerializer(private val klass: KClass<*>) : KSerializer<Any> {
  override val descriptor: SerialDescriptor = streamDescriptor("fleet.rpc.core.RemoteObject")
  /**
   * The cast is unchecked: the value must implement RemoteObject, and only its path is written.
   */
  override fun serialize(encoder: Encoder, value: Any) = encoder.encodeString((value as RemoteObject).path)
  override fun deserialize(decoder: Decoder): Any {
    val path = decoder.decodeString()
    // Only a context given a proxy factory can decode a remote object; otherwise decoding fails
    // with IllegalStateException.
    val proxies = SerializationContext.current().remoteObjects ?: throw IllegalStateException("No proxies for remote object $path")
    return proxies(klass, path)
  }
}
