/*
 * Resolves an application service behind a boolean gate. The gate and the exception conversions
 * run through call sites linked on first use by the StringDecoder.a bootstrap method. Four cells
 * of one shared AtomicReferenceArray cache the results: cell 1 holds the bootstrap handle, cell 0
 * the boolean site, and cells 2 and 3 the exception sites. Each cell is written once, and a failed
 * link stores its LinkageError, which is rethrown on every later read.
 */
@file:JvmName("FleetBackendKt")

package fleet.backend

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import fleet.api.StringDecoder
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * Lazily linked call sites: each cell keeps either the linked value or the error raised while linking it.
 *
 * The call sites are bootstrapped by [StringDecoder.a].
 */
private class CallSiteLinkage(val value: Any?, val error: LinkageError?) {
  /**
   * Rethrows the stored error if there is one; otherwise returns the value, which may itself be
   * null.
   */
  fun get(): Any? = error?.let { throw it } ?: value

  @Suppress("UNUSED")
  companion object {
    val cells: AtomicReferenceArray<CallSiteLinkage?> = AtomicReferenceArray(4)

    /**
     * Publishes a cell at most once: if another thread's compareAndSet won, its entry is returned
     * and this one is dropped, so all callers see the same value or error.
     */
    fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage =
      cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
        .let { _ -> cells[cell]!! }

    /**
     * Runs the bootstrap with (lookup, name, type) and accepts only a CallSite whose target type
     * equals arguments[2]; Errors pass through unchanged and any other Throwable becomes a
     * BootstrapMethodError.
     */
    fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? =
      try {
        bootstrap.invokeWithArguments(*arguments).let {
          if (it !is CallSite) throw ClassCastException()
          if (it.target.type() != arguments[2]) throw WrongMethodTypeException()
          it
        }
      }
      catch (error: Error) {
        throw error
      }
      catch (thrown: Throwable) {
        throw BootstrapMethodError(thrown)
      }

    fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? =
      try {
        if (bootstrap.type().parameterCount() < 2) throw BootstrapMethodError()
        if (bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) throw BootstrapMethodError()
        MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
      }
      catch (error: Error) {
        throw error
      }
      catch (thrown: Throwable) {
        throw BootstrapMethodError(thrown)
      }

    /**
     * A LinkageError cause is returned as is; IllegalAccess, NoSuchMethod and NoSuchField
     * exceptions map to their Error counterparts and anything else to
     * IncompatibleClassChangeError, with the original cause, or the exception itself, attached.
     */
    fun failure(thrown: ReflectiveOperationException): LinkageError =
      if (thrown.cause is LinkageError) {
        thrown.cause as LinkageError
      }
      else {
        val error: LinkageError =
          if (thrown is IllegalAccessException) IllegalAccessError(thrown.message)
          else null

        ?: if (thrown is NoSuchMethodException) NoSuchMethodError(thrown.message)
        else null

        ?: if (thrown is NoSuchFieldException) NoSuchFieldError(thrown.message)
        else null

        ?: IncompatibleClassChangeError(thrown.message)

        error.also {
          it.initCause(thrown.cause ?: thrown)
        }
      }

    @Suppress("UNCHECKED_CAST")
    fun <T : Throwable> pass(thrown: Throwable): Nothing =
      throw thrown as T
  }
}

/** Returns the application service of type [T], or null when there is no application. */
private inline fun <reified T : Any> getServiceOrNull(): T? {
  val key = 13342450188961L
  // The gate is evaluated outside the try, so a failure while reading it propagates without
  // conversion.
  val enabled = invokeBoolean(251758507857071660L, key)
  val application: Application =
    try {
      if (!enabled) {
        return null
      }
      ApplicationManager.getApplication() ?: return null
    }
    catch (e: RuntimeException) {
      // A RuntimeException from getApplication goes through the cell 2 site and then the cell 3
      // site; if the cell 2 step itself throws a RuntimeException, that exception is passed to
      // cell 3 instead.
      val wrapped =
        try {
          wrapException(e, 15380625978179708L, key)
        }
        catch (thrown: RuntimeException) {
          thrown
        }
      throw unwrapException(wrapped, 15380625978179708L, key)
    }
  // Exceptions from getService skip the cell 2 site and go only through cell 3.
  try {
    return application.getService(T::class.java)
  }
  catch (e: RuntimeException) {
    throw unwrapException(e, 15380625978179708L, key)
  }
}

/** Evaluates the boolean call site linked in cell 0. */
private fun invokeBoolean(first: Long, second: Long): Boolean {
  val linked =
    CallSiteLinkage.cells[0]
    ?: try {
      CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", booleanType()), null)
    }
    catch (error: LinkageError) {
      CallSiteLinkage.keep(0, null, error)
    }
  return (linked.get() as CallSite).target.invokeExact(first, second) as Boolean
}

private fun bootstrapHandle(): MethodHandle =
  ((
    CallSiteLinkage.cells[1]
    ?: try {
      // Reflective lookup failures are turned into LinkageErrors by failure, so every error cached
      // in a cell has that one type.
      CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(StringDecoder::class.java, "a", bootstrapType()), null)
    }
    catch (error: ReflectiveOperationException) {
      CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error))
    }
    catch (error: LinkageError) {
      CallSiteLinkage.keep(1, null, error)
    }
  ).get())
    .let { it as MethodHandle }

/**
 * Type of the bootstrap method [StringDecoder.a].
 */
private fun bootstrapType(): MethodType =
  MethodType.methodType(CallSite::class.java, MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)

private fun booleanType(): MethodType =
  MethodType.methodType(Boolean::class.java, Long::class.java, Long::class.java)

/** Passes [thrown] through the exception call site linked in cell 2. */
private fun wrapException(thrown: Any?, first: Long, second: Long): RuntimeException {
  val linked =
    CallSiteLinkage.cells[2]
    ?: try {
      // Linked the same way as cell 0, but checked against exceptionType (Object, long, long) ->
      // RuntimeException.
      CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionType()), null)
    }
    catch (error: LinkageError) {
      CallSiteLinkage.keep(2, null, error)
    }
  return (linked.get() as CallSite).target.invokeExact(thrown, first, second) as RuntimeException
}

private fun exceptionType(): MethodType =
  MethodType.methodType(RuntimeException::class.java, java.lang.Object::class.java, Long::class.java, Long::class.java)

/** Passes [thrown] through the exception call site linked in cell 3. */
private fun unwrapException(thrown: Any?, first: Long, second: Long): RuntimeException {
  val linked =
    CallSiteLinkage.cells[3]
    ?: try {
      // Uses the same name and type as cell 2 but a separate bootstrap call, so this cell holds
      // its own CallSite.
      CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionType()), null)
    }
    catch (error: LinkageError) {
      CallSiteLinkage.keep(3, null, error)
    }
  return (linked.get() as CallSite).target.invokeExact(thrown, first, second) as RuntimeException
}
