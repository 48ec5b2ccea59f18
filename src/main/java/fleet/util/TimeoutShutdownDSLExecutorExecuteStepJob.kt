/*
 * Runs one step of an executor inside a supervisor scope, but first asks a decode call site
 * whether to run it at all, and replaces any IllegalStateException from the step with one built by
 * a failure call site. Both call sites are linked lazily through a bootstrap method handle looked
 * up on StringDecoder. Each linking outcome, success or LinkageError, is stored once in a six-slot
 * atomic array, and every later call reuses it. Slot 0 holds the decode site, slot 1 the bootstrap
 * handle, and the failure site uses the slot its caller passes, 4 here.
 */
package fleet.util

import fleet.api.StringDecoder
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlinx.coroutines.supervisorScope

internal suspend fun executeStepJob(step: TimeoutShutdownDSL.Step, executor: TimeoutShutdownDSL.Executor, stepIndex: Int, timeout: Long) {
  val key = 123601325308204L
  // takeIf turns an empty array into null, so a zero-length result lets the step run just as a
  // null result does.
  val strings = callDecode(-4959621741723081937L, key)?.takeIf { it.isNotEmpty() }
  // A non-empty result from the decode site ends the call before the step body runs.
  if (strings != null) return
  try {
    // supervisorScope returns only after every child coroutine started by the step body finishes,
    // and one child's failure does not cancel its siblings.
    supervisorScope {
      executeStepBody(step, executor, stepIndex, timeout)
    }
  } catch (e: IllegalStateException) {
    // The caught exception is handed to the failure site with two longs, and the
    // IllegalStateException that site returns is thrown in its place.
    throw failureSite(4, e, -4995105620122231992L, key)
  }
}

private fun passThrough(e: IllegalStateException): IllegalStateException = e

// Cached result of linking one call site: either the linked value or the error raised while linking.
private class ExecuteStepJobLinkage(val value: Any?, val error: LinkageError?) {
  /**
   * Rethrows a stored linking error on every call, so a site that failed to link fails the same
   * way each time and is never relinked.
   */
  fun get(): Any? {
    error?.let { throw it }
    return value
  }

  companion object {
    val cells = AtomicReferenceArray<ExecuteStepJobLinkage?>(6)

    fun keep(cell: Int, value: Any?, error: LinkageError?): ExecuteStepJobLinkage {
      // compareAndSet fills only an empty slot, so when two threads link at once the first stored
      // result wins and both callers get it back.
      cells.compareAndSet(cell, null, ExecuteStepJobLinkage(value, error))
      return cells.get(cell)!!
    }

    /**
     * Errors pass through unchanged and any other throwable is wrapped in BootstrapMethodError, as
     * is a result that is not a CallSite or whose target type differs from the type at
     * arguments[2].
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

    /**
     * Accepts only a bootstrap whose first parameter is a Lookup and that takes at least two
     * parameters, then casts its result to the class given at arguments[2].
     */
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
     * A LinkageError cause is returned as is; otherwise, for example, a NoSuchMethodException
     * becomes a NoSuchMethodError whose cause is the exception's own cause, or the exception
     * itself when it has none.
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
     * Declared to return RuntimeException so callers can write throw pass(e), yet it always throws
     * the given throwable itself, checked or not.
     */
    fun pass(exception: Throwable): RuntimeException =
      throw exception
  }
}

private fun callDecode(arg1: Long, arg2: Long): Array<String>? {
  var value = ExecuteStepJobLinkage.cells.get(0)
  if (value == null) {
    value = try {
      ExecuteStepJobLinkage.keep(0, ExecuteStepJobLinkage.site(bootstrapHandleOf(), MethodHandles.lookup(), "\u00d9", decodeTypeOf()), null)
    } catch (e: LinkageError) {
      ExecuteStepJobLinkage.keep(0, null, e)
    }
  }
  return try {
    (value!!.get() as CallSite).target.invoke(arg1, arg2) as Array<String>?
  } catch (e: Throwable) {
    throw ExecuteStepJobLinkage.pass(e)
  }
}

/**
 * A failed lookup is cached as the LinkageError built by failure, so later calls rethrow it
 * instead of looking up again.
 */
private fun bootstrapHandleOf(): MethodHandle {
  var value = ExecuteStepJobLinkage.cells.get(1)
  if (value == null) {
    value = try {
      ExecuteStepJobLinkage.keep(1, MethodHandles.lookup().findStatic(StringDecoder::class.java, "a", bootstrapTypeOf()), null)
    } catch (e: ReflectiveOperationException) {
      ExecuteStepJobLinkage.keep(1, null, ExecuteStepJobLinkage.failure(e))
    } catch (e: LinkageError) {
      ExecuteStepJobLinkage.keep(1, null, e)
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
 * The id picks the slot, so it must lie in 0..5 and avoid slots 0 and 1, which hold a site of
 * another type and the bootstrap handle.
 */
private fun failureSite(id: Int, arg1: Any?, arg2: Long, arg3: Long): IllegalStateException {
  var value = ExecuteStepJobLinkage.cells.get(id)
  if (value == null) {
    value = try {
      ExecuteStepJobLinkage.keep(id, ExecuteStepJobLinkage.site(bootstrapHandleOf(), MethodHandles.lookup(), "\u00d9", failureTypeOf()), null)
    } catch (e: LinkageError) {
      ExecuteStepJobLinkage.keep(id, null, e)
    }
  }
  return try {
    (value!!.get() as CallSite).target.invoke(arg1, arg2, arg3) as IllegalStateException
  } catch (e: Throwable) {
    throw ExecuteStepJobLinkage.pass(e)
  }
}
