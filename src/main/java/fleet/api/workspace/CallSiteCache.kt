/*
 * The companion keeps a fixed array of cells, each holding either a bootstrapped value or the
 * LinkageError raised while producing it. keep fills a cell only while it is empty, and get
 * rethrows a stored error instead of returning a value. site and constant run a bootstrap handle
 * and wrap any non-Error throwable in BootstrapMethodError. failure maps a reflective exception to
 * a matching LinkageError.
 */
package fleet.api.workspace

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * Caches bootstrapped call sites, or the linkage errors raised while bootstrapping them, by cell index.
 * The first value stored in a cell wins.
 */
@Suppress("LocalVariableName")
class CallSiteCache(private val value: Any?, private val error: LinkageError?) {
  fun get(): Any? {
    if (error != null) {
      throw error
    }
    return value
  }

  companion object {
    val cells = AtomicReferenceArray<CallSiteCache>(57)
    fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteCache {
      // compareAndSet from null never replaces an existing entry, so the following read returns
      // whichever caller's entry landed first.
      cells.compareAndSet(cell, null, CallSiteCache(value, error))
      return cells[cell]
    }

    fun site(bootstrap: MethodHandle?, methodHandles_Lookup: MethodHandles.Lookup, methodName: String, type: MethodType?): CallSite {
      try {
        val callSite = bootstrap!!.invokeWithArguments(methodHandles_Lookup, methodName, type) as? CallSite ?: throw ClassCastException()
        // A target type that differs from the requested type is rejected, and the Throwable catch
        // wraps that rejection.
        if (callSite.target.type() != type) throw WrongMethodTypeException()
        return callSite
      }
      catch (error: Error) {
        throw error
      }
      catch (thrown: Throwable) {
        throw BootstrapMethodError(thrown)
      }
    }

    fun constant(bootstrap: MethodHandle?, methodHandles_Lookup: MethodHandles.Lookup, methodName: String, type: Class<*>?): Any? {
      try {
        if (bootstrap!!.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) throw BootstrapMethodError()
        // Invoking an identity handle of the requested type checks that the bootstrap result
        // conforms to that type.
        return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(methodHandles_Lookup, methodName, type))
      }
      catch (error: Error) {
        throw error
      }
      catch (thrown: Throwable) {
        throw BootstrapMethodError(thrown)
      }
    }

    fun failure(thrown: ReflectiveOperationException): LinkageError {
      val cause = (thrown.cause as? LinkageError)
      if (cause != null) return cause
      // This default error is replaced by a narrower one for the three reflective exception kinds.
      var error: LinkageError = IncompatibleClassChangeError(thrown.message)
      if (thrown is IllegalAccessException) error = IllegalAccessError(thrown.message)
      if (thrown is NoSuchMethodException) error = NoSuchMethodError(thrown.message)
      if (thrown is NoSuchFieldException) error = NoSuchFieldError(thrown.message)
      error.initCause(thrown.cause ?: thrown)
      return error
    }

    fun pass(thrown: kotlin.Throwable): Nothing {
      throw thrown
    }
  }

}
