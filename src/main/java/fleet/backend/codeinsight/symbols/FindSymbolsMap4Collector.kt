/*
 * Forwards each FilteringState it receives to a downstream collector as that state's
 * deltaCommandsToIssue, cast unchecked to T. Each emit first asks a lazily linked guard call site
 * for an IntArray and drops the value when the result is null. The call sites and the
 * StringDecoder bootstrap handle are cached in an eleven-cell array shared by all instances. Each
 * cell is filled once with the linked object or the LinkageError from linking, and a stored error
 * is rethrown on every later use. An IllegalStateException during forwarding is passed through the
 * failure sites in cells 9 and 10 in turn, and the second one's result is thrown.
 */
package fleet.backend.codeinsight.symbols

import fleet.api.StringDecoder
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlinx.coroutines.flow.FlowCollector

internal class FindSymbolsMap4Collector<T>(
  private val downstream: FlowCollector<T>,
) : FlowCollector<BackendFindSymbolsApi.FilteringState> {
  /**
   * With T erased, the cast checks nothing here; a value of the wrong type fails only where the
   * downstream collector uses it.
   */
  @Suppress("UNCHECKED_CAST")
  override suspend fun emit(value: BackendFindSymbolsApi.FilteringState) {
    val siteKey = 74717127899947L
    // Called before the try, so linkage errors and whatever the guard site throws escape without
    // reaching the failure sites.
    val guard = guardSite(-375664276461659140L, siteKey)
    try {
        // Nothing is emitted when the guard site yields no array.
        if (guard == null) {
            return
        }
        // Only IllegalStateException is caught; any other exception from the downstream collector
        // propagates unchanged.
        downstream.emit(value.deltaCommandsToIssue as T)
    } catch (error: IllegalStateException) {
        // Failures pass through two linked sites before they are thrown.
        val passed = try {
            // A null result makes the non-null assertion throw NullPointerException, which is not
            // an IllegalStateException and so escapes emit directly instead of reaching the second
            // site.
            throw emitFailure(error, -438351887122137035L, siteKey)!!
        } catch (thrown: IllegalStateException) {
            thrown
        }
        // The second site receives the first site's result together with the same key pair.
        throw emitRethrownFailure(passed, -438351887122137035L, siteKey)!!
    }
  }

  private fun rethrow(error: IllegalStateException): IllegalStateException {
    return error
  }

  /**
   * Cell 0 holds the guard site; keep returns the cell's stored holder, so the non-null assertion
   * below holds once the cell is set.
   */
  private fun guardSite(p0: Long, p1: Long): IntArray? {
    var linked = CallSiteLinkage.cells.get(0)
    if (linked == null) {
        linked = try {
            CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", guardSiteType()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(0, null, error)
        }
    }
    try {
        return (linked!!.get() as CallSite).target.invokeExact(p0, p1) as IntArray?
    } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
    }
  }

  /**
   * Cell 1 caches the static method "a" on StringDecoder; lookup failures become a LinkageError
   * through failure and are stored, so every later call rethrows that same error.
   */
  private fun bootstrapHandle(): MethodHandle {
    var linked = CallSiteLinkage.cells.get(1)
    if (linked == null) {
        linked = try {
            CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(StringDecoder::class.java, "a", bootstrapType()), null)
        } catch (error: ReflectiveOperationException) {
            CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error))
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(1, null, error)
        }
    }
    return linked!!.get() as MethodHandle
  }

  private fun bootstrapType(): MethodType {
    val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
    return MethodType.methodType(CallSite::class.java, parameters)
  }

  private fun guardSiteType(): MethodType {
    val parameters = arrayOf<Class<*>>(Long::class.java, Long::class.java)
    return MethodType.methodType(IntArray::class.java, parameters)
  }

  /**
   * Every site in cells 2 to 10 has the type (Object, long, long) -> IllegalStateException.
   */
  private fun failureSiteType(): MethodType {
    val parameters = arrayOf<Class<*>>(Any::class.java, Long::class.java, Long::class.java)
    return MethodType.methodType(IllegalStateException::class.java, parameters)
  }

  /**
   * The cell index selects which cached call site is used; each cell is linked separately on its
   * first use, so sites of the same type stay distinct CallSite objects.
   */
  private fun failureSite(cell: Int, p0: Any?, p1: Long, p2: Long): IllegalStateException? {
    var linked = CallSiteLinkage.cells.get(cell)
    if (linked == null) {
        linked = try {
            CallSiteLinkage.keep(cell, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", failureSiteType()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(cell, null, error)
        }
    }
    try {
        // invokeExact needs the arguments and the cast to match failureSiteType exactly, which
        // site checked against the target when linking.
        return (linked!!.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException?
    } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
    }
  }

  private fun continuationCheckFailure(p0: Any?, p1: Long, p2: Long): IllegalStateException? {
    return failureSite(2, p0, p1, p2)
  }

  private fun continuationCheckRethrownFailure(p0: Any?, p1: Long, p2: Long): IllegalStateException? {
    return failureSite(3, p0, p1, p2)
  }

  private fun labelCheckFailure(p0: Any?, p1: Long, p2: Long): IllegalStateException? {
    return failureSite(4, p0, p1, p2)
  }

  private fun labelCheckRethrownFailure(p0: Any?, p1: Long, p2: Long): IllegalStateException? {
    return failureSite(5, p0, p1, p2)
  }

  private fun continuationSetupFailure(p0: Any?, p1: Long, p2: Long): IllegalStateException? {
    return failureSite(6, p0, p1, p2)
  }

  private fun labelSwitchFailure(p0: Any?, p1: Long, p2: Long): IllegalStateException? {
    return failureSite(7, p0, p1, p2)
  }

  private fun labelSwitchRethrownFailure(p0: Any?, p1: Long, p2: Long): IllegalStateException? {
    return failureSite(8, p0, p1, p2)
  }

  /**
   * emit uses this site in cell 9 first and emitRethrownFailure in cell 10 second.
   */
  private fun emitFailure(p0: Any?, p1: Long, p2: Long): IllegalStateException? {
    return failureSite(9, p0, p1, p2)
  }

  private fun emitRethrownFailure(p0: Any?, p1: Long, p2: Long): IllegalStateException? {
    return failureSite(10, p0, p1, p2)
  }

  private class CallSiteLinkage private constructor(
    private val linkedSite: Any?,
    private val linkageFailure: LinkageError?,
  ) {
    fun get(): Any? {
        if (linkageFailure != null) {
            throw linkageFailure
        }
        return linkedSite
    }

    companion object {
        /**
         * Cells are 0 guard site, 1 bootstrap handle, 2 to 10 failure sites in the order of the
         * accessors above; this array is separate from the one in FindSymbolsMap3.
         */
        val cells: AtomicReferenceArray<CallSiteLinkage?> = AtomicReferenceArray(11)

        fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage {
            // Only the first holder stored for a cell survives; a thread losing the race returns
            // the winner's holder, so all callers share one site or one error.
            cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
            return cells.get(cell)!!
        }

        /**
         * Index 2 of the arguments is the requested MethodType; a result that is not a CallSite,
         * or whose target has another type, is rejected here.
         */
        fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any {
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
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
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
         * A LinkageError cause is returned unchanged; otherwise the exception's class picks the
         * error, for instance NoSuchMethodException gives NoSuchMethodError, and an unlisted one
         * gives IncompatibleClassChangeError, with the cause set to the original cause or else the
         * exception itself.
         */
        fun failure(thrown: ReflectiveOperationException): LinkageError {
            if (thrown.cause is LinkageError) {
                return thrown.cause as LinkageError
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
            error.initCause(if (thrown.cause == null) thrown else thrown.cause)
            return error
        }

        /**
         * With no checked exceptions in Kotlin, this rethrows any Throwable unchanged; the return
         * type only allows the throw pass(...) form.
         */
        fun pass(thrown: Throwable): RuntimeException {
            throw thrown
        }
    }
  }
}
