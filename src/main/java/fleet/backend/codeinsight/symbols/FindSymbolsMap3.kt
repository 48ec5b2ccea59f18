/*
 * Wraps an upstream flow as a flow of lists of BackendWorkspaceSymbol by collecting the upstream
 * through a FindSymbolsMap3Collector built with the given api. Before collecting, collect asks a
 * lazily linked guard call site for an IntArray and returns without collecting when it is null.
 * The call sites and the bootstrap handle they are linked with, a static method on StringDecoder,
 * are cached in CallSiteLinkage's four-cell array shared by all instances. Each cell is filled
 * once with either the linked object or the LinkageError from linking, and a stored error is
 * rethrown on every later use. A RuntimeException during collection is handed to two failure sites
 * in turn, and the result of the second is thrown.
 */
package fleet.backend.codeinsight.symbols

import fleet.api.StringDecoder
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Values reach the downstream collector only through FindSymbolsMap3Collector; this class decides
 * only whether collection starts and what leaves on failure.
 */
class FindSymbolsMap3(
  private val upstream: Flow<Any?>,
  private val api: BackendFindSymbolsApi,
) : Flow<List<BackendWorkspaceSymbol>> {
  override suspend fun collect(collector: FlowCollector<List<BackendWorkspaceSymbol>>) {
    // The same key goes to the guard site and to both failure sites.
    val siteKey = 35901932189208L
    // This runs before the try, so a LinkageError stored for the guard site, or anything the site
    // throws, escapes directly instead of going through the failure sites.
    val guard = guardSite(4033602420390303439L, siteKey)
    try {
        // Nothing is collected when the guard site yields no array.
        if (guard == null) {
            return
        }
        // A RuntimeException from the upstream, the mapping collector or the downstream collector
        // lands in the catch below.
        upstream.collect(FindSymbolsMap3Collector(collector, api))
    } catch (error: RuntimeException) {
        // Failures pass through two linked sites before they are thrown.
        val passed = try {
            // The first site's result is thrown and caught at once; a null result makes the
            // non-null assertion throw NullPointerException, which is itself a RuntimeException
            // and so becomes the value passed on.
            throw collectFailure(error, 3808114005490916467L, siteKey)!!
        } catch (thrown: RuntimeException) {
            thrown
        }
        // Here a null result from the second site makes the assertion throw NullPointerException
        // out of collect instead.
        throw collectRethrownFailure(passed, 3808114005490916467L, siteKey)!!
    }
  }

  private fun rethrow(error: RuntimeException): RuntimeException {
    return error
  }

  /**
   * Cell 0 holds the guard site; threads that race on first use may each link one, but keep stores
   * only the first and all of them use that one.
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
        // invokeExact needs the argument types and the cast to match (long, long) -> int[]
        // exactly, which site has already checked against the linked target.
        return (linked.get() as CallSite).target.invokeExact(p0, p1) as IntArray?
    } catch (thrown: Throwable) {
        // pass rethrows the throwable unchanged; its return type only lets the call sit behind
        // throw.
        throw CallSiteLinkage.pass(thrown)
    }
  }

  /**
   * Cell 1 caches the static method "a" on StringDecoder; a failed lookup is stored as the
   * LinkageError from failure, so every later call throws that same error.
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
    return linked.get() as MethodHandle
  }

  private fun bootstrapType(): MethodType {
    // (Lookup, String, MethodType) -> CallSite is the standard invokedynamic bootstrap shape,
    // which site invokes with lookup, name and type.
    val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
    return MethodType.methodType(CallSite::class.java, parameters)
  }

  private fun guardSiteType(): MethodType {
    val parameters = arrayOf<Class<*>>(Long::class.java, Long::class.java)
    return MethodType.methodType(IntArray::class.java, parameters)
  }

  /**
   * Cell 2 holds this site, typed (Object, long, long) -> RuntimeException by failureSiteType.
   */
  private fun collectFailure(p0: Any?, p1: Long, p2: Long): RuntimeException? {
    var linked = CallSiteLinkage.cells.get(2)
    if (linked == null) {
        linked = try {
            CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", failureSiteType()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(2, null, error)
        }
    }
    try {
        return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException?
    } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
    }
  }

  private fun failureSiteType(): MethodType {
    val parameters = arrayOf<Class<*>>(Any::class.java, Long::class.java, Long::class.java)
    return MethodType.methodType(RuntimeException::class.java, parameters)
  }

  /**
   * Same type as collectFailure, yet linked separately in cell 3, so each site gets its own
   * CallSite.
   */
  private fun collectRethrownFailure(p0: Any?, p1: Long, p2: Long): RuntimeException? {
    var linked = CallSiteLinkage.cells.get(3)
    if (linked == null) {
        linked = try {
            CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", failureSiteType()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(3, null, error)
        }
    }
    try {
        return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException?
    } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
    }
  }

  /**
   * Records one linking attempt, either the linked object or the error it raised; a stored holder
   * is never replaced.
   */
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
         * Cells are 0 guard site, 1 bootstrap handle, 2 and 3 failure sites; living in the
         * companion, they are shared by all instances.
         */
        val cells: AtomicReferenceArray<CallSiteLinkage?> = AtomicReferenceArray(4)

        fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage {
            // compareAndSet from null keeps the first result; a caller that lost the race drops
            // its own holder and returns the winner's.
            cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
            return cells.get(cell)!!
        }

        /**
         * Arguments are lookup, name and MethodType, so index 2 is the requested type; a target of
         * any other type is rejected before invokeExact can fail on it.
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
         * A LinkageError cause is returned as is; otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError and anything else to IncompatibleClassChangeError. For example, a
         * missing "a" method gives NoSuchMethodError with the exception as its cause.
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
         * Kotlin has no checked exceptions, so any Throwable, checked or not, can be rethrown here
         * as it is.
         */
        fun pass(thrown: Throwable): RuntimeException {
            throw thrown
        }
    }
  }
}
