/*
 * A suspend lambda that asks a lazily linked call site for a DataSerializer array and, if the
 * result is not null, sends its byte array to the blob channel through writeAllBytes. Both call
 * sites come from one static bootstrap handle looked up on StringDecoder. The handle, the sites
 * and any linkage error are cached once per class in a three-slot atomic array. An
 * IllegalStateException from the write goes through the second site, and the IllegalStateException
 * that site returns is thrown instead.
 */
package fleet.api

import fleet.rpc.core.Blob
import fleet.util.serialization.DataSerializer

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.SendChannel

internal class AdaptWriteLambda(val bytesSender: SendChannel<Blob>, val bytes: ByteArray) : suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke(scope: CoroutineScope) {
    // The same key is the last argument to both sites, so both calls in one invocation share it.
    val key = 133154544090392L
    // A null result from the linked site skips the write
    if (serializersSite(-233878655184641073L, key) == null) {
      return
    }
    // Only IllegalStateException is replaced; any other exception from the write propagates
    // unchanged.
    try {
      writeAllBytes(bytesSender, bytes)
    } catch (e: IllegalStateException) {
      throw exceptionSite(e, -53253278759240887L, key)
    }
  }

  private fun serializersSite(p0: Long, p1: Long): Any? {
    // Slot 0 holds the serializers site; once stored, later calls skip linking entirely.
    var linked: Linked? = cells.get(0)
    if (linked == null) {
      linked = try {
        // The requested type is (long, long) returning DataSerializer[], and site rejects a target
        // of any other type.
        keep(0, site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", MethodType.methodType(java.lang.reflect.Array.newInstance(DataSerializer::class.java, 0).javaClass, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType)), null)
      } catch (error: LinkageError) {
        // A failed link is cached as well, so every later call rethrows the same error rather than
        // retrying.
        keep(0, null, error)
      }
    }
    return (linked!!.get() as CallSite).target.invokeWithArguments(p0, p1)
  }

  private fun exceptionSite(p0: Any, p1: Long, p2: Long): IllegalStateException {
    // Slot 2 holds the exception site, linked only the first time a write fails.
    var linked: Linked? = cells.get(2)
    if (linked == null) {
      linked = try {
        keep(2, site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", MethodType.methodType(IllegalStateException::class.java, Any::class.java, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType)), null)
      } catch (error: LinkageError) {
        keep(2, null, error)
      }
    }
    return (linked!!.get() as CallSite).target.invokeWithArguments(p0, p1, p2) as IllegalStateException
  }

  private fun bootstrapHandle(): MethodHandle {
    // Slot 1 caches the bootstrap handle that both sites are built from.
    var linked: Linked? = cells.get(1)
    if (linked == null) {
      linked = try {
        keep(1, MethodHandles.lookup().findStatic(StringDecoder::class.java, "a", MethodType.methodType(CallSite::class.java, MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)), null)
      } catch (error: ReflectiveOperationException) {
        keep(1, null, failure(error))
      } catch (error: LinkageError) {
        keep(1, null, error)
      }
    }
    return linked!!.get() as MethodHandle
  }

  // A resolved value or the linkage error that replaces it
  private class Linked(val value: Any?, val error: LinkageError?) {
    /**
     * Returns the cached value, or rethrows the stored error on every call.
     */
    fun get(): Any? {
      if (error != null) {
        throw error
      }
      return value
    }
  }

  private companion object {
    /**
     * Slots 0, 1 and 2 hold the serializers site, the bootstrap handle and the exception site,
     * shared by all instances.
     */
    val cells = AtomicReferenceArray<Linked?>(3)

    fun keep(cell: Int, value: Any?, error: LinkageError?): Linked {
      // If two threads link a slot at once, compareAndSet keeps only the first result, and both
      // threads return that stored Linked.
      cells.compareAndSet(cell, null, Linked(value, error))
      return cells.get(cell)!!
    }

    fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any {
      try {
        val made = bootstrap.invokeWithArguments(*arguments)
        if (made !is CallSite) {
          throw ClassCastException()
        }
        // The arguments are lookup, name and type in that order, so arguments[2] is the expected
        // MethodType.
        if (made.target.type() != arguments[2]) {
          throw WrongMethodTypeException()
        }
        return made
      } catch (error: Error) {
        throw error
      } catch (thrown: Throwable) {
        throw BootstrapMethodError(thrown)
      }
    }

    fun failure(thrown: ReflectiveOperationException): LinkageError {
      if (thrown.cause is LinkageError) {
        return thrown.cause as LinkageError
      }
      // The default is IncompatibleClassChangeError; a NoSuchMethodException, for example, becomes
      // a NoSuchMethodError with the same message.
      var error: LinkageError = IncompatibleClassChangeError(thrown.message)
      if (thrown is IllegalAccessException) {
        error = IllegalAccessError(thrown.message)
      }
      if (thrown is NoSuchMethodException) {
        error = NoSuchMethodError(thrown.message)
      }
      if (thrown is NoSuchFieldException) {
        error = NoSuchFieldError(thrown.message)
      }
      // The new error's cause is the exception's own cause when it has one, otherwise the
      // exception itself.
      error.initCause(thrown.cause ?: thrown)
      return error
    }
  }
}
