/*
 * Runs FilteringState.mutate on a symbol list, but only after a call site taking two longs yields
 * a non-null IntArray. Any IllegalStateException from mutate is sent through two more call sites
 * before it is rethrown. Each call site is built by invoking the static method "a" of
 * StringDecoder as a bootstrap, passing a lookup, a name string and the expected MethodType. Every
 * linked handle, or the LinkageError met while linking it, is cached in its own slot of
 * CallSiteLinker.cells, so later calls reuse or rethrow that stored outcome.
 */
package fleet.backend.codeinsight.symbols

import fleet.api.StringDecoder
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

internal object FilteredSymbolIndexSnapshots {

  /**
   * Returns mutate's result unchanged on success. Only IllegalStateException, which includes
   * coroutine CancellationException, goes to the exception sites; anything else mutate throws
   * escapes as it is.
   */
  suspend fun filter(
    state: BackendFindSymbolsApi.FilteringState,
    list: List<BackendWorkspaceSymbol>,
  ): BackendFindSymbolsApi.FilteringState {
    // Passed as the second long to every site call in this method; the entry site and the
    // exception sites each get their own first long.
    val l = 122526115950197L
    // Without an entry table there is no state to hand on
    decodeEntrySite(-1182349044048802142L, l) ?: throw ClassCastException()
    try {
      return state.mutate(list)
    }
    catch (e: IllegalStateException) {
      // Failures pass through both linked exception sites before being rethrown
      val rethrown = try {
        // The exception the site returns is thrown and caught at once, so rethrown holds it; a
        // throwable of any other type escapes filter from here.
        throw mutateFailureSite(e, -1389509305260442324L, l)
      }
      catch (e2: IllegalStateException) {
        e2
      }
      throw rethrowSite(rethrown, -1389509305260442324L, l)
    }
  }

  private fun unwrap(e: IllegalStateException): IllegalStateException {
    return e
  }

  private fun decodeEntrySite(p0: Long, p1: Long): IntArray? {
    // If two threads link at the same time, keep stores only the first outcome, and both go on
    // with that one.
    val linked = CallSiteLinker.cells.get(0) ?: try {
      CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "Ù", decodeEntryType()), null)
    } catch (error: LinkageError) {
      CallSiteLinker.keep(0, null, error)
    }
    try {
      // site already checked that the target type equals decodeEntryType, so this cast matches; a
      // null result goes back to the caller as null.
      return ((linked.get() as CallSite).target.invoke(p0, p1) as IntArray?)
    } catch (thrown: Throwable) {
      throw CallSiteLinker.pass(thrown)
    }
  }

  /**
   * A ReflectiveOperationException from the lookup is turned into a LinkageError by failure, so
   * cell 1 holds either a handle or an error that get rethrows.
   */
  private fun bootstrapHandle(): MethodHandle {
    val linked = CallSiteLinker.cells.get(1) ?: try {
      CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(StringDecoder::class.java, "a", bootstrapType()), null)
    } catch (error: ReflectiveOperationException) {
      CallSiteLinker.keep(1, null, CallSiteLinker.failure(error))
    } catch (error: LinkageError) {
      CallSiteLinker.keep(1, null, error)
    }
    return linked.get() as MethodHandle
  }

  private fun bootstrapType(): MethodType {
    val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, java.lang.String::class.java, MethodType::class.java)
    return MethodType.methodType(CallSite::class.java, parameters)
  }

  private fun decodeEntryType(): MethodType {
    val parameters = arrayOf<Class<*>>(java.lang.Long.TYPE, java.lang.Long.TYPE)
    return MethodType.methodType(IntArray::class.java, parameters)
  }

  private fun exceptionSiteType(): MethodType {
    val parameters = arrayOf<Class<*>>(java.lang.Object::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE)
    return MethodType.methodType(IllegalStateException::class.java, parameters)
  }

  private fun mutateFailureSite(p0: Any?, p1: Long, p2: Long): IllegalStateException {
    val linked = CallSiteLinker.cells.get(4) ?: try {
      CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "Ù", exceptionSiteType()), null)
    } catch (error: LinkageError) {
      CallSiteLinker.keep(4, null, error)
    }
    try {
      return ((linked.get() as CallSite).target.invoke(p0, p1, p2) as IllegalStateException)
    } catch (thrown: Throwable) {
      throw CallSiteLinker.pass(thrown)
    }
  }

  private fun rethrowSite(p0: Any?, p1: Long, p2: Long): IllegalStateException {
    val linked = CallSiteLinker.cells.get(5) ?: try {
      CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "Ù", exceptionSiteType()), null)
    } catch (error: LinkageError) {
      CallSiteLinker.keep(5, null, error)
    }
    try {
      return ((linked.get() as CallSite).target.invoke(p0, p1, p2) as IllegalStateException)
    } catch (thrown: Throwable) {
      throw CallSiteLinker.pass(thrown)
    }
  }

  /**
   * Holds either a linked value or the LinkageError met while linking; get throws the stored
   * error, so a failed link fails the same way on every later call without retrying.
   */
  private class CallSiteLinker(val value: Any?, val error: LinkageError?) {

    fun get(): Any? {
      if (error != null) {
        throw error
      }
      return value
    }

    companion object {
      val cells: AtomicReferenceArray<CallSiteLinker> = AtomicReferenceArray(6)

      /**
       * First writer wins: compareAndSet only fills an empty slot, and the slot's current entry is
       * returned, so a losing thread's result is dropped.
       */
      fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinker {
        cells.compareAndSet(cell, null, CallSiteLinker(value = value, error = error))
        return cells.get(cell)
      }

      /**
       * The arguments are lookup, name and type, so arguments[2] is the MethodType the target must
       * match. ClassCastException and WrongMethodTypeException are not Errors, so they get wrapped
       * in BootstrapMethodError, a LinkageError that callers cache.
       */
      fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
        try {
          val made = bootstrap.invokeWithArguments(*arguments)
          if (made !is CallSite) {
            throw ClassCastException()
          }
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

      fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
        try {
          if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
            throw BootstrapMethodError()
          }
          return MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
        } catch (error: Error) {
          throw error
        } catch (thrown: Throwable) {
          throw BootstrapMethodError(thrown)
        }
      }

      /**
       * Maps IllegalAccessException, NoSuchMethodException and NoSuchFieldException to the
       * matching Error, and any other type to IncompatibleClassChangeError. An existing
       * LinkageError cause is returned instead, and the new error's cause is the original cause
       * or, when there is none, the exception itself.
       */
      fun failure(thrown: ReflectiveOperationException): LinkageError {
        val cause = thrown.cause
        if (cause is LinkageError) {
          return cause
        }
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
        error.initCause(if (thrown.cause == null) thrown else thrown.cause!!)
        return error
      }

      fun pass(thrown: Throwable): RuntimeException {
        throw thrown
      }
    }
  }
}
