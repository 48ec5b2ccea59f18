package fleet.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.io.IOException
import java.nio.file.AccessDeniedException
import java.nio.file.DirectoryNotEmptyException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.NoSuchFileException
import java.nio.file.NotDirectoryException

/**
 * The outcome of a remote call that can fail in an expected way: a [Success] value or a [Failure] error.
 */
@Serializable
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

  companion object {
    fun <T, E> success(value: T): RpcResult<T, E> = Success(value)

    fun <T, E> failure(error: E): RpcResult<T, E> = Failure(error)
  }
}

fun <T, E> RpcResult<T, E>.unwrap(): T = getOrThrow()

@JvmName("unwrapResult")
fun <T, E> unwrap(result: RpcResult<T, E>): T = result.getOrThrow()

fun <T, E> RpcResult<T, E>.errorOrNull(): E? = (this as? RpcResult.Failure)?.error

fun <T, E> T.toRpcResult(): RpcResult<T, E> = RpcResult.success(this)

@JvmName("toRpcResultOf")
fun <T, E> toRpcResult(value: T): RpcResult<T, E> = RpcResult.success(value)

fun <T, E> toRpcResult(result: Result<T>, error: (Throwable) -> E): RpcResult<T, E> =
  result.fold({ RpcResult.success(it) }, { RpcResult.failure(error(it)) })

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
