/*
 * Runs a step's shutdown sequence under a timeout unless a decode call site first returns a
 * non-empty array, and swaps any IllegalStateException from the shutdown for one produced by a
 * failure call site. Both call sites are linked from a bootstrap handle on StringDecoder. Each
 * linking outcome is published once into a six-slot atomic array and reused afterwards, with slot
 * 0 for decode, slot 1 for the bootstrap handle and slot 4, chosen by the caller, for the failure
 * site.
 */
package fleet.util

import fleet.api.StringDecoder
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

internal suspend fun shutdownRunnable(s: TimeoutShutdownDSL.Step.Shutdown, timeout: Long) {
  val key = 51500872285483L
  // Only a non-empty array counts, because takeIf maps a zero-length result to null and the
  // shutdown then proceeds.
  val strings = callDecode(-4671150968901032152L, key)?.takeIf { it.isNotEmpty() }
  // When the decode site yields a non-empty array, the shutdown sequence is skipped.
  if (strings != null) return
  try {
    // shutdownWithTimeout receives the sequence's debug name, the timeout and the sequence itself.
    shutdownWithTimeout(s.shutdownSeq.debugName, timeout, s.shutdownSeq.shutdownSequence)
  } catch (e: IllegalStateException) {
    // The original exception goes to the failure site as its first argument, and the exception
    // that site returns is what the caller sees.
    throw failureSite(4, e, -4707977923142781021L, key)
  }
}

private fun passThrough(e: IllegalStateException): IllegalStateException = e

// Cached result of linking one call site: either the linked value or the error raised while linking.
private class ShutdownRunnableLinkage(val value: Any?, val error: LinkageError?) {
  /**
   * A slot holding an error stays failed: each call rethrows the same LinkageError.
   */
  fun get(): Any? {
    error?.let { throw it }
    return value
  }

  companion object {
    /**
     * A null slot means its item has not been linked yet.
     */
    val cells = AtomicReferenceArray<ShutdownRunnableLinkage?>(6)

    fun keep(cell: Int, value: Any?, error: LinkageError?): ShutdownRunnableLinkage {
      // Only the first result stored in a slot survives a race between threads, and every caller
      // returns that stored result.
      cells.compareAndSet(cell, null, ShutdownRunnableLinkage(value, error))
      return cells.get(cell)!!
    }

    /**
     * Checks that the bootstrap produced a CallSite whose target type equals arguments[2], and
     * wraps any non-Error failure in BootstrapMethodError.
     */
    fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any = try {
      val made = bootstrap.invokeWithArguments(*arguments)
      if (made !is CallSite) throw ClassCastException()
      if (made.target.type() != arguments[2]) throw WrongMethodTypeException()
      made
    } catch (e: Error) {
      throw e
    } catch (e: Throwable) {
      throw BootstrapMethodError(e)
    }

    fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? = try {
      if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
        throw BootstrapMethodError()
      }
      MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
    } catch (e: Error) {
      throw e
    } catch (e: Throwable) {
      throw BootstrapMethodError(e)
    }

    /**
     * For example, an IllegalAccessException becomes an IllegalAccessError whose cause is the
     * original cause, or the exception itself when it has none.
     */
    fun failure(exception: ReflectiveOperationException): LinkageError {
      (exception.cause as? LinkageError)?.let { return it }
      val error = when (exception) {
        is NoSuchFieldException -> NoSuchFieldError(exception.message)
        is NoSuchMethodException -> NoSuchMethodError(exception.message)
        is IllegalAccessException -> IllegalAccessError(exception.message)
        else -> IncompatibleClassChangeError(exception.message)
      }
      error.initCause(exception.cause ?: exception)
      return error
    }

    /**
     * Always throws the given throwable; the RuntimeException return type only lets callers write
     * throw pass(e).
     */
    fun pass(exception: Throwable): RuntimeException =
      throw exception
  }
}

/**
 * Slot 0 is linked on first use, and its target is then invoked with the two longs.
 */
private fun callDecode(arg1: Long, arg2: Long): Array<String>? {
  var value = ShutdownRunnableLinkage.cells.get(0)
  if (value == null) {
    value = try {
      ShutdownRunnableLinkage.keep(0, ShutdownRunnableLinkage.site(bootstrapHandleOf(), MethodHandles.lookup(), "\u00d9", decodeTypeOf()), null)
    } catch (e: LinkageError) {
      ShutdownRunnableLinkage.keep(0, null, e)
    }
  }
  return try {
    (value!!.get() as CallSite).target.invoke(arg1, arg2) as Array<String>?
  } catch (e: Throwable) {
    throw ShutdownRunnableLinkage.pass(e)
  }
}

private fun bootstrapHandleOf(): MethodHandle {
  var value = ShutdownRunnableLinkage.cells.get(1)
  if (value == null) {
    value = try {
      // The bootstrap has type (Lookup, String, MethodType) -> CallSite, as given by
      // bootstrapTypeOf.
      ShutdownRunnableLinkage.keep(1, MethodHandles.lookup().findStatic(StringDecoder::class.java, "a", bootstrapTypeOf()), null)
    } catch (e: ReflectiveOperationException) {
      ShutdownRunnableLinkage.keep(1, null, ShutdownRunnableLinkage.failure(e))
    } catch (e: LinkageError) {
      ShutdownRunnableLinkage.keep(1, null, e)
    }
  }
  return value!!.get() as MethodHandle
}

private fun bootstrapTypeOf(): MethodType =
  MethodType.methodType(CallSite::class.java, arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java))

private fun decodeTypeOf(): MethodType =
  MethodType.methodType(Array<String>::class.java, arrayOf<Class<*>>(java.lang.Long.TYPE, java.lang.Long.TYPE))

private fun failureTypeOf(): MethodType =
  MethodType.methodType(IllegalStateException::class.java, arrayOf<Class<*>>(Any::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE))

/**
 * Each distinct id links its own slot once, so the id must be in 0..5 and differ from slots 0 and
 * 1.
 */
private fun failureSite(id: Int, arg1: Any?, arg2: Long, arg3: Long): IllegalStateException {
  var value = ShutdownRunnableLinkage.cells.get(id)
  if (value == null) {
    value = try {
      ShutdownRunnableLinkage.keep(id, ShutdownRunnableLinkage.site(bootstrapHandleOf(), MethodHandles.lookup(), "\u00d9", failureTypeOf()), null)
    } catch (e: LinkageError) {
      ShutdownRunnableLinkage.keep(id, null, e)
    }
  }
  return try {
    (value!!.get() as CallSite).target.invoke(arg1, arg2, arg3) as IllegalStateException
  } catch (e: Throwable) {
    throw ShutdownRunnableLinkage.pass(e)
  }
}
