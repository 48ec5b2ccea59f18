/*
 * A suspend lambda whose invoke first calls a lazily linked site that returns a DataSerializer
 * array, and writes its byte array to the blob channel through writeAllBytes only when that result
 * is not null. Both sites are made by running a bootstrap handle resolved as a static method on
 * StringDecoder. Every resolved handle, site or linkage error is stored once in a class-wide
 * three-slot atomic array. If the write throws IllegalStateException, a second site turns it into
 * the IllegalStateException that is thrown.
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

internal class CreateFileLambda(val bytesSender: SendChannel<Blob>, val bytes: ByteArray) : suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke(scope: CoroutineScope) {
    // This key is the final argument to both site calls made during this invocation.
    val key = 26310818208020L
    // A null result from the linked site skips the write
    if (serializersSite(1787214840588765123L, key) == null) {
      return
    }
    // The catch covers only IllegalStateException; other failures leave invoke unchanged.
    try {
      writeAllBytes(bytesSender, bytes)
    } catch (e: IllegalStateException) {
      throw exceptionSite(e, 1967848856283755275L, key)
    }
  }

  private fun serializersSite(p0: Long, p1: Long): Any? {
    // Slot 0 caches the serializers site after the first successful or failed link.
    var linked: Linked? = cells.get(0)
    if (linked == null) {
      linked = try {
        // The expected target type is (long, long) returning DataSerializer[], and site checks it
        // exactly.
        keep(0, site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", MethodType.methodType(java.lang.reflect.Array.newInstance(DataSerializer::class.java, 0).javaClass, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType)), null)
      } catch (error: LinkageError) {
        // Storing the error means later calls rethrow it through get without linking again.
        keep(0, null, error)
      }
    }
    return (linked!!.get() as CallSite).target.invokeWithArguments(p0, p1)
  }

  private fun exceptionSite(p0: Any, p1: Long, p2: Long): IllegalStateException {
    // Slot 2 caches the exception site, which is linked lazily on the first failed write.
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
    // Slot 1 caches the bootstrap handle, a static method taking (Lookup, String, MethodType) and
    // returning CallSite.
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
     * A stored error wins over the value and is thrown on each call.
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
     * The array is a companion field, so all instances share one set of linked slots.
     */
    val cells = AtomicReferenceArray<Linked?>(3)

    fun keep(cell: Int, value: Any?, error: LinkageError?): Linked {
      // The store only succeeds on an empty slot, so a thread that loses a race returns the
      // winner's result.
      cells.compareAndSet(cell, null, Linked(value, error))
      return cells.get(cell)!!
    }

    fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any {
      try {
        // The arguments passed in are lookup, name and MethodType, in that order.
        val made = bootstrap.invokeWithArguments(*arguments)
        if (made !is CallSite) {
          throw ClassCastException()
        }
        // A target type that differs from arguments[2] is rejected with WrongMethodTypeException.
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
      // A cause that is already a LinkageError is returned instead of building a new error.
      if (thrown.cause is LinkageError) {
        return thrown.cause as LinkageError
      }
      // The type of the exception picks the error: IllegalAccessException becomes
      // IllegalAccessError, and any unmatched type keeps IncompatibleClassChangeError.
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
      error.initCause(thrown.cause ?: thrown)
      return error
    }
  }
}
