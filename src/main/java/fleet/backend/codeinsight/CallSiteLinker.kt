/*
 * Links call sites and dynamic constants by invoking a bootstrap method handle, checking its
 * result and wrapping any non-Error failure in BootstrapMethodError. It also maps reflective
 * lookup exceptions to matching LinkageError types. Each outcome, whether a value or an error, is
 * stored once in a shared slot array, and get() hands back that value or throws that error.
 */
package fleet.backend.codeinsight

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

// Caches a linked call site or bootstrap target per cell, together with the linkage error if linking failed
@Suppress("unused")
private class CallSiteLinker(private val value: Any?, private val error: LinkageError?) {
  companion object {
    /**
     * There are 24 slots, so a cell index outside 0..23 throws IndexOutOfBoundsException.
     */
    val cells = AtomicReferenceArray<CallSiteLinker>(24)

    fun keep(cell: Int, value: Any?, error: LinkageError?) : CallSiteLinker {
      // The instance is only installed if the slot is still empty, so the first writer wins and
      // every racing caller gets that same instance back.
      cells.compareAndSet(cell, null, CallSiteLinker(value, error))
      return cells[cell]
    }

    fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
      try {
        val call = bootstrap.invokeWithArguments(*arguments)
        if (call !is CallSite) throw ClassCastException()
        // arguments[2] must be the expected MethodType, and a target of any other type is
        // rejected.
        if (call.target.type() != arguments[2]) throw WrongMethodTypeException()
        return call
      }
      catch (cause: Error) { throw cause } catch (cause: Throwable) { throw BootstrapMethodError(cause) }
    }

    fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
      try {
        // The bootstrap must take at least two parameters, with a Lookup first.
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) { throw BootstrapMethodError() }
        // The identity handle of the class in arguments[2] converts the result to that type, and a
        // value that cannot convert fails and is wrapped.
        val value: Any? = bootstrap.invokeWithArguments(*arguments); return MethodHandles.identity(arguments[2] as Class<*>).invoke(value)
      }
      catch (cause: Error) { throw cause } catch (cause: Throwable) { throw BootstrapMethodError(cause) }
    }

    fun failure(cause: ReflectiveOperationException): LinkageError {
      // A LinkageError already present as the cause is reused, while other exceptions map by kind,
      // for example NoSuchFieldException to a NoSuchFieldError with the same message.
      return cause.cause as? LinkageError ?: run {
        if (cause is IllegalAccessException) IllegalAccessError(cause.message)
        else if (cause is NoSuchMethodException) NoSuchMethodError(cause.message)
        else if (cause is NoSuchFieldException) NoSuchFieldError(cause.message)
        else IncompatibleClassChangeError(cause.message)
      }.apply { initCause(cause.cause ?: cause) }
    }

    /**
     * The unchecked cast lets any Throwable be thrown from a function typed Nothing.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Throwable> pass(it: Throwable): Nothing { throw (it as T) }
  }

  fun get(): Any? {
    // A stored error is thrown again on every call.
    return if (error != null) pass<LinkageError>(error) else value
  }
}
