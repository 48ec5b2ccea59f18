/*
 * Holds the outcome of a remote call as a value or an error, and carries it through serialization
 * and into exceptions. RpcResultSerializer writes exactly one of two optional elements, index 0
 * for a value and 1 for an error, and reads back whichever comes first. getOrThrow, and the unwrap
 * helpers built on it, throw a Failure's error through toThrowable, which maps the known IOError
 * kinds to java.nio exceptions.
 */
package fleet.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import java.io.IOException
import java.nio.file.AccessDeniedException
import java.nio.file.DirectoryNotEmptyException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.NoSuchFileException
import java.nio.file.NotDirectoryException

/**
 * The outcome of a remote call that can fail in an expected way: a [Success] value or a [Failure] error.
 */
@Serializable(with = RpcResultSerializer::class)
sealed class RpcResult<out T, E> {
  @Serializable
  @SerialName("Success")
  data class Success<out T, E>(val value: T) : RpcResult<T, E>()

  @Serializable
  @SerialName("Failure")
  data class Failure<out T, E>(val error: E) : RpcResult<T, E>()

  fun isSuccess(): Boolean = this is Success

  fun isFailure(): Boolean = this is Failure

  /** The value; a failure is thrown, an [IOError] as the matching [IOException]. */
  fun getOrThrow(): T = when (this) {
    is Success -> value
    is Failure -> throw error.toThrowable()
  }

  /**
   * The factories are typed as RpcResult, so a call infers the sealed type and not Success or
   * Failure.
   */
  companion object {
    fun <T, E> success(value: T): RpcResult<T, E> = Success(value)

    fun <T, E> failure(error: E): RpcResult<T, E> = Failure(error)
  }
}

/**
 * Writes a result as {"Success": value} or {"Failure": error}, each with the serializer of its type argument (the
 * serializer of a sealed class writes them as a polymorphic Any, which fails for a list or a map).
 */
class RpcResultSerializer<T, E>(private val valueSerializer: KSerializer<T>, private val errorSerializer: KSerializer<E>) : KSerializer<RpcResult<T, E>> {
  /**
   * Both elements are optional because an encoded result holds only the one that applies.
   */
  override val descriptor: SerialDescriptor = buildClassSerialDescriptor("fleet.api.RpcResult") {
    element("Success", valueSerializer.descriptor, isOptional = true)
    element("Failure", errorSerializer.descriptor, isOptional = true)
  }

  override fun serialize(encoder: Encoder, value: RpcResult<T, E>) = encoder.encodeStructure(descriptor) {
    when (value) {
      is RpcResult.Success -> encodeSerializableElement(descriptor, 0, valueSerializer, value.value)
      is RpcResult.Failure -> encodeSerializableElement(descriptor, 1, errorSerializer, value.error)
    }
  }

  override fun deserialize(decoder: Decoder): RpcResult<T, E> = decoder.decodeStructure(descriptor) {
    // Only the first element index is read; an empty structure yields an index that is neither 0
    // nor 1 and ends in the SerializationException.
    when (val index = decodeElementIndex(descriptor)) {
      0 -> RpcResult.success(decodeSerializableElement(descriptor, 0, valueSerializer))
      1 -> RpcResult.failure(decodeSerializableElement(descriptor, 1, errorSerializer))
      else -> throw SerializationException("A result holds neither a value nor an error (index $index)")
    }
  }
}

fun <T, E> RpcResult<T, E>.unwrap(): T = getOrThrow()

/**
 * Renamed on the JVM because the unwrap extension compiles to a static method with the same
 * signature.
 */
@JvmName("unwrapResult")
fun <T, E> unwrap(result: RpcResult<T, E>): T = result.getOrThrow()

/**
 * Null for a Success, and also for a Failure whose error is itself null.
 */
fun <T, E> RpcResult<T, E>.errorOrNull(): E? = (this as? RpcResult.Failure)?.error

fun <T, E> T.toRpcResult(): RpcResult<T, E> = RpcResult.success(this)

/**
 * Renamed on the JVM for the same signature clash with the toRpcResult extension above.
 */
@JvmName("toRpcResultOf")
fun <T, E> toRpcResult(value: T): RpcResult<T, E> = RpcResult.success(value)

fun <T, E> toRpcResult(result: Result<T>, error: (Throwable) -> E): RpcResult<T, E> =
  result.fold({ RpcResult.success(it) }, { RpcResult.failure(error(it)) })

/**
 * Specific IOError kinds come before the general IOError case, which would otherwise take them:
 * FileNotFound becomes NoSuchFileException, any other IOError an IOException of its text, anything
 * else an IllegalStateException.
 */
private fun Any?.toThrowable(): Throwable = when (this) {
  is Throwable -> this
  is IOError.FileNotFound -> NoSuchFileException(message)
  is IOError.FileAlreadyExists -> FileAlreadyExistsException(message)
  is IOError.DirectoryNotEmpty -> DirectoryNotEmptyException(message)
  is IOError.NotDirectory -> NotDirectoryException(message)
  is IOError.PermissionDenied -> AccessDeniedException(message)
  is IOError -> IOException(toString())
  else -> IllegalStateException(toString())
}
