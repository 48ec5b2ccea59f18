/*
 * Produces the caches directory as a String, returning the fleet.app.caches.path property when it
 * is set and otherwise passing six fixed names to resolveFleetDirectory. The property read sits
 * inside two nested catches. A RuntimeException from it goes first through propertyFailureSite,
 * and the exception that returns is then handed to outerFailureSite before it is thrown. A guard
 * call site runs first with two longs. All call sites are linked lazily from one bootstrap handle,
 * and each link result or LinkageError is cached in a four-slot array owned by this object alone.
 */
package fleet.preferences

import fleet.api.StringDecoder
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * Supplies the caches directory. A non-null "fleet.app.caches.path" is returned as is;
 * otherwise resolveFleetDirectory decides.
 */
internal object CachesDirectoryPathInit : Function0<String> {
    override fun invoke(): String {
        val key = 14774687175816L
        // Runs before the property is read, so a linking failure of slot 0 or of the bootstrap
        // handle stops invoke here.
        val guard = guardSite(1623867952046074249L, key)
        val property: String? = try {
            try {
                fleetProperty("fleet.app.caches.path")
            } catch (exception: RuntimeException) {
                // Whatever propertyFailureSite returns is thrown and then caught by the outer
                // handler, so one property failure passes through both sites in turn.
                throw propertyFailureSite(exception, 1700928872339683538L, key)
            }
        } catch (exception: RuntimeException) {
            throw outerFailureSite(exception, 1700928872339683538L, key)
        }

        if (property != null) {
            return property
        }

        // Reached only when the property is null. The six names are passed through unchanged, and
        // the result is returned as is.
        return resolveFleetDirectory("Caches", "LOCALAPPDATA", "", "XDG_CACHE_HOME", ".cache", "")
    }

    private fun passThrough(exception: RuntimeException): RuntimeException {
        return exception
    }

    /**
     * Call site 0 is linked once. Later calls read the cached cell and go straight to invokeExact
     * with the two longs.
     */
    private fun guardSite(arg1: Long, arg2: Long): String? {
        val cached = LinkageCell.cells.get(0)
        val linked = cached ?: try {
            LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9",
                MethodType.methodType(
                    String::class.java, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType
                )), null)
        } catch (error: LinkageError) {
            LinkageCell.keep(0, null, error)
        }

        try {
            return (linked.get() as CallSite).target.invokeExact(arg1, arg2) as String?
        } catch (error: Throwable) {
            // pass rethrows the target's throwable unchanged, checked or not. Its RuntimeException
            // return type only lets it be written after throw.
            throw LinkageCell.pass(error)
        }
    }

    private fun bootstrapHandle(): MethodHandle {
        val cached = LinkageCell.cells.get(1)
        val linked: LinkageCell = cached ?: try {
            LinkageCell.keep(1, MethodHandles.lookup().findStatic(StringDecoder::class.java, "a",
                MethodType.methodType(CallSite::class.java, MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)), null)
        } catch (error: ReflectiveOperationException) {
            // Reflective lookup errors are converted by failure, so slot 1 holds either a handle
            // or a LinkageError and nothing else.
            LinkageCell.keep(1, null, LinkageCell.failure(error))
        } catch (error: LinkageError) {
            LinkageCell.keep(1, null, error)
        }

        return linked.get() as MethodHandle
    }

    private fun propertyFailureSite(cause: Any?, arg2: Long, arg3: Long): RuntimeException {
        val cached = LinkageCell.cells.get(2)
        val linked: LinkageCell = cached ?: try {
            LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9",
                MethodType.methodType(
                    RuntimeException::class.java,
                    Any::class.java, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType
                )
            ), null)
        } catch (error: LinkageError) {
            LinkageCell.keep(2, null, error)
        }

        try {
            return (linked.get() as CallSite).target.invokeExact(cause, arg2, arg3) as RuntimeException? ?: cause as RuntimeException
        } catch (error: Throwable) {
            throw LinkageCell.pass(error)
        }
    }

    /**
     * Twin of propertyFailureSite on slot 3. A null result from its target falls back to cause.
     */
    private fun outerFailureSite(cause: Any?, arg2: Long, arg3: Long): RuntimeException {
        val cached = LinkageCell.cells.get(3)
        val linked: LinkageCell = cached ?: try {
            LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9",
                MethodType.methodType(
                    RuntimeException::class.java,
                    Any::class.java, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType
                )
            ), null)
        } catch (error: LinkageError) {
            LinkageCell.keep(3, null, error)
        }

        try {
            return (linked.get() as CallSite).target.invokeExact(cause, arg2, arg3) as RuntimeException? ?: cause as RuntimeException
        } catch (error: Throwable) {
            throw LinkageCell.pass(error)
        }
    }

    // Holds either a linked value or the error met while linking it, once per cell.
    private class LinkageCell(val value: Any?, val error: LinkageError?) {
        /**
         * A stored error is rethrown on each call, so a link that failed once is not attempted
         * again.
         */
        fun get(): Any? {
            if (error != null) {
                throw error
            }
            return value
        }

        companion object {
            /**
             * Slot 0 is the guard site, slot 1 the bootstrap handle, and slots 2 and 3 the two
             * failure sites.
             */
            val cells = AtomicReferenceArray<LinkageCell>(4)

            fun keep(cell: Int, value: Any?, error: LinkageError?): LinkageCell {
                cells.compareAndSet(cell, null, LinkageCell(value, error))
                return cells.get(cell)
            }

            fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
                try {
                    val made = bootstrap.invokeWithArguments(*arguments)
                    if (made !is CallSite) {
                        throw ClassCastException()
                    }
                    // arguments[2] is the MethodType the caller requested, so a target of any
                    // other shape is refused before invokeExact can use it.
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

            /**
             * Checks that the bootstrap takes at least two parameters with a Lookup first, then
             * runs it. It casts the result to the Class in arguments[2] through an identity
             * handle, and errors are treated as in site.
             */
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
                // Here the cause is either null or not a LinkageError, so the original exception
                // is chained when it has no cause of its own.
                error.initCause(thrown.cause ?: thrown)
                return error
            }

            fun pass(thrown: Throwable): RuntimeException {
                throw thrown
            }
        }
    }
}
