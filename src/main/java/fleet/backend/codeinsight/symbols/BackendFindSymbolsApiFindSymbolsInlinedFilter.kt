/*
 * Passes each value emitted into the wrapped collector downstream only if a list-emptiness test
 * holds, and which way that test reads depends on whether a lazily linked call site returns a
 * non-null array. Each call site is linked once per slot through a bootstrap handle looked up on
 * StringDecoder. Results and link failures are cached in one shared 13-slot atomic array, so a
 * failed link is rethrown on every later use. IllegalStateExceptions from the test or from the
 * downstream emit pass through rethrow call sites before they are thrown.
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

class BackendFindSymbolsApiFindSymbolsInlinedFilter<T>(
    private val `$thisUnsafeFlow`: FlowCollector<T>,
) : FlowCollector<T> {
    private fun passThrough(error: IllegalStateException): IllegalStateException {
        return error
    }

    override suspend fun emit(value: T) {
        // The same key goes to every call site in this method, and the flags are fetched before
        // the cast, so a link failure surfaces first.
        val key = 30165069113313L
        val flags = flagsSite(-6484330450640337098L, key)
        // A null or non-list value fails here, outside the try blocks, so it never reaches the
        // rethrow sites.
        val list = value as List<*>
        // The linked flags decide which way the emptiness test is read
        val matches = try {
            val empty = list.isEmpty()
            // With null flags only empty lists match; with non-null flags only non-empty ones do,
            // so [] matches when flags is null and [1] matches when it is not.
            if (flags != null) !empty else empty
        } catch (error: IllegalStateException) {
            // The rethrow site returns an exception rather than throwing it, so it is thrown here.
            throw rethrowSite(9, error, -6530547240097530148L, key)
        }
        if (matches) {
            try {
                `$thisUnsafeFlow`.emit(value)
            } catch (error: IllegalStateException) {
                // Slots 10, 11 and 12 run in order, and whatever each returns or throws as an
                // IllegalStateException feeds the next; any other throwable escapes at once.
                val first = try {
                    rethrowSite(10, error, -6530547240097530148L, key)
                } catch (thrown: IllegalStateException) {
                    thrown
                }
                val second = try {
                    rethrowSite(11, first, -6530547240097530148L, key)
                } catch (thrown: IllegalStateException) {
                    thrown
                }
                throw rethrowSite(12, second, -6530547240097530148L, key)
            }
        }
    }

    private fun flagsSite(p0: Long, p1: Long): IntArray? {
        // Slot 0 holds the flags call site, which the first caller links.
        var linked = CallSiteCell.cells[0]
        if (linked == null) {
            linked = try {
                CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", flagsType()), null)
            } catch (error: LinkageError) {
                // The failure is cached, so get rethrows it on each later call instead of retrying
                // the link.
                CallSiteCell.keep(0, null, error)
            }
        }
        try {
            // invokeExact needs the exact type, which site has already checked against flagsType.
            return (linked.get() as CallSite).getTarget().invokeExact(p0, p1) as IntArray?
        } catch (thrown: Throwable) {
            // pass rethrows the throwable unchanged; its return type only lets callers write
            // throw.
            throw CallSiteCell.pass(thrown)
        }
    }

    // Each cell links its own call site; all of them share the same type
    private fun rethrowSite(cell: Int, p0: Any, p1: Long, p2: Long): IllegalStateException {
        // Slots 9 to 12 are passed here, so they stay clear of slot 0 (flags) and slot 1
        // (bootstrap handle).
        var linked = CallSiteCell.cells[cell]
        if (linked == null) {
            linked = try {
                CallSiteCell.keep(cell, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", rethrowType()), null)
            } catch (error: LinkageError) {
                CallSiteCell.keep(cell, null, error)
            }
        }
        try {
            return (linked.get() as CallSite).getTarget().invokeExact(p0, p1, p2) as IllegalStateException
        } catch (thrown: Throwable) {
            throw CallSiteCell.pass(thrown)
        }
    }

    private fun bootstrapHandle(): MethodHandle {
        // Slot 1 caches the bootstrap method handle that every call site in this class shares.
        var linked = CallSiteCell.cells[1]
        if (linked == null) {
            linked = try {
                CallSiteCell.keep(1, MethodHandles.lookup().findStatic(StringDecoder::class.java, "a", bootstrapType()), null)
            } catch (error: ReflectiveOperationException) {
                // Reflective failures are turned into LinkageErrors so they can be cached and
                // rethrown like link errors.
                CallSiteCell.keep(1, null, CallSiteCell.failure(error))
            } catch (error: LinkageError) {
                CallSiteCell.keep(1, null, error)
            }
        }
        return linked.get() as MethodHandle
    }

    private fun bootstrapType(): MethodType {
        // (Lookup, String, MethodType) returning CallSite is the standard invokedynamic bootstrap
        // shape.
        val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
        return MethodType.methodType(CallSite::class.java, parameters)
    }

    private fun flagsType(): MethodType {
        val parameters = arrayOf<Class<*>>(Long::class.java, Long::class.java)
        return MethodType.methodType(IntArray::class.java, parameters)
    }

    private fun rethrowType(): MethodType {
        val parameters = arrayOf<Class<*>>(Any::class.java, Long::class.java, Long::class.java)
        return MethodType.methodType(IllegalStateException::class.java, parameters)
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, never both.
     */
    private class CallSiteCell private constructor(private val value: Any?, private val error: LinkageError?) {

        fun get(): Any? {
            if (error != null) {
                throw error
            }
            return value
        }

        companion object {
            /**
             * Slots 0, 1 and 9 to 12 are used by this class.
             */
            val cells = AtomicReferenceArray<CallSiteCell>(13)

            fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteCell {
                // Only the first store into a slot wins, and later callers get the winner back, so
                // racing threads all see one result.
                cells.compareAndSet(cell, null, CallSiteCell(value, error))
                return cells[cell]
            }

            fun failure(thrown: ReflectiveOperationException): LinkageError {
                // A LinkageError cause is returned as is; otherwise, for example,
                // NoSuchMethodException becomes NoSuchMethodError, with its cause set to the
                // original's cause or to the original itself.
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
                error.initCause(thrown.cause ?: thrown)
                return error
            }

            fun site(factory: MethodHandle, vararg arguments: Any?): Any {
                try {
                    val result = factory.invokeWithArguments(*arguments)
                    if (result !is CallSite) {
                        throw ClassCastException()
                    }
                    val site: CallSite = result
                    // arguments[2] is the requested MethodType, so a site whose target type
                    // differs is rejected.
                    if (site.getTarget().type() != arguments[2]) {
                        throw WrongMethodTypeException()
                    }
                    return site
                } catch (throwable: Throwable) {
                    if (throwable is Error) {
                        throw throwable
                    }
                    // BootstrapMethodError is a LinkageError, so the callers' LinkageError
                    // handlers cache it.
                    throw BootstrapMethodError(throwable)
                }
            }

            fun pass(thrown: Throwable): RuntimeException {
                throw thrown
            }

            fun constant(factory: MethodHandle, vararg arguments: Any?): Any? {
                try {
                    // The factory must take at least two parameters, with Lookup first.
                    if (factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup::class.java) {
                        throw BootstrapMethodError()
                    }
                    val result = factory.invokeWithArguments(*arguments)
                    // An identity handle on the class in arguments[2] converts the factory's
                    // result to that type through invoke.
                    val invoker = MethodHandles.identity(arguments[2] as Class<*>)
                    return invoker.invoke(result)
                } catch (throwable: Throwable) {
                    if (throwable is Error) {
                        throw throwable
                    }
                    throw BootstrapMethodError(throwable)
                }
            }
        }
    }
}
