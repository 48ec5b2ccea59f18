package fleet.api

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlinx.serialization.Serializable

@Serializable
sealed class IOError {

  // Caches the linkage result of each call-site cell and turns bootstrap failures into linkage errors.
  private class CallSiteLinkage(val value: Any?, val error: LinkageError?) {
    fun get(): Any? {
      // A stored failure is rethrown on every later call.
      if (error != null) throw error
      return value
    }

    companion object {
      val cells = AtomicReferenceArray<CallSiteLinkage>(111)

      fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage? {
        // Only the first result stored in a cell is kept; a racing caller gets the already stored
        // result back, so every caller sees the same linkage.
        cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
        return cells.get(cell)
      }

      fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
        try {
          val made = bootstrap.invokeWithArguments(*arguments)
          if (made !is CallSite) throw ClassCastException()
          // arguments[2] is the expected MethodType; a call site whose target type differs at all
          // is rejected.
          if (made.target.type() != arguments[2]) throw WrongMethodTypeException()
          return made
        } catch (error: Error) {
          throw error
        } catch (thrown: Throwable) {
          throw BootstrapMethodError(thrown)
        }
      }

      fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
        try {
          if (
            bootstrap.type().parameterCount() < 2 ||
              bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java
          )
            throw BootstrapMethodError()
          // Passing the result through identity on the declared class casts it to that type.
          return MethodHandles.identity(arguments[2] as Class<*>)
            .invoke(bootstrap.invokeWithArguments(*arguments))
        } catch (error: Error) {
          throw error
        } catch (thrown: Throwable) {
          throw BootstrapMethodError(thrown)
        }
      }

      fun failure(thrown: ReflectiveOperationException): LinkageError {
        if (thrown.cause is LinkageError) return thrown.cause as LinkageError
        var error: LinkageError = IncompatibleClassChangeError(thrown.message)
        if (thrown is IllegalAccessException) error = IllegalAccessError(thrown.message)
        if (thrown is NoSuchMethodException) error = NoSuchMethodError(thrown.message)
        if (thrown is NoSuchFieldException) error = NoSuchFieldError(thrown.message)
        error.initCause(thrown.cause ?: thrown)
        return error
      }

      /**
       * The cast to T is erased, so any Throwable is thrown unchanged; the return type lets
       * callers write throw pass(e).
       */
      @Suppress("UNCHECKED_CAST") fun <T : Throwable> pass(thrown: Throwable): RuntimeException = throw thrown as T
    }
  }
}
