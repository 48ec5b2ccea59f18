/*
 * Produces the config directory as a String: a set fleet.app.config.path property is returned, and
 * otherwise resolveFleetDirectory gets six fixed names. A guard call site runs first, and a
 * failing property read passes through two exception call sites, one nested in the other. Every
 * call site is linked on first use from a single bootstrap handle. Link outcomes live in a
 * four-slot AtomicReferenceArray private to this object, written at most once per slot.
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
 * Supplies the config directory. A non-null "fleet.app.config.path" is returned as is;
 * otherwise resolveFleetDirectory decides.
 */
internal object ConfigDirectoryPathInit : Function0<String> {
    override fun invoke(): String {
        val key = 27311438180846L
        val guard = guardSite(3742270243220868335L, key)
        // The inner catch hands the exception to propertyFailureSite and throws its answer. The
        // outer catch then sends that answer to outerFailureSite, so the outer site sees the
        // already chosen exception as its cause.
        val property: String? = try {
            try {
                fleetProperty("fleet.app.config.path")
            } catch (exception: RuntimeException) {
                throw propertyFailureSite(exception, 3674150356025444596L, key)
            }
        } catch (exception: RuntimeException) {
            throw outerFailureSite(exception, 3674150356025444596L, key)
        }

        // Any non-null value, even one naming no existing directory, is returned without checks.
        if (property != null) {
            return property
        }

        return resolveFleetDirectory("Application Support", "APPDATA", "", "XDG_CONFIG_HOME", ".config", "")
    }

    private fun passThrough(exception: RuntimeException): RuntimeException {
        return exception
    }

    /**
     * Slot 0 is read first without locking. Only when it is empty is the call site linked, and a
     * LinkageError is cached in place of the site.
     */
    private fun guardSite(arg1: Long, arg2: Long): String? {
        val cached = LinkageCell.cells.get(0)
        val linked = cached ?: try {
            LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", MethodType.methodType(
                String::class.java, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType
            )), null)
        } catch (error: LinkageError) {
            LinkageCell.keep(0, null, error)
        }

        try {
            // site has already checked that the target's type equals (long, long) -> String, which
            // invokeExact requires.
            return (linked.get() as CallSite).target.invokeExact(arg1, arg2) as String?
        } catch (error: Throwable) {
            throw LinkageCell.pass(error)
        }
    }

    /**
     * Two threads may both find slot 1 empty and both look up the handle. keep stores only the
     * first, and both return the stored one.
     */
    private fun bootstrapHandle(): MethodHandle {
        val cached = LinkageCell.cells.get(1)
        val linked = cached ?: try {
            LinkageCell.keep(1, MethodHandles.lookup().findStatic(StringDecoder::class.java, "a", MethodType.methodType(CallSite::class.java, MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)), null)
        } catch (error: ReflectiveOperationException) {
            LinkageCell.keep(1, null, LinkageCell.failure(error))
        } catch (error: LinkageError) {
            LinkageCell.keep(1, null, error)
        }

        return linked.get() as MethodHandle
    }

    /**
     * When the slot 2 target returns null, cause is cast and returned, so a cause that is not a
     * RuntimeException then fails with ClassCastException.
     */
    private fun propertyFailureSite(cause: Any?, arg2: Long, arg3: Long): RuntimeException {
        val cached = LinkageCell.cells.get(2)
        val linked = cached ?: try {
            LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", MethodType.methodType(RuntimeException::class.java, Any::class.java, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType)), null)
        } catch (error: LinkageError) {
            LinkageCell.keep(2, null, error)
        }

        try {
            return (linked.get() as CallSite).target.invokeExact(cause, arg2, arg3) as RuntimeException? ?: cause as RuntimeException
        } catch (error: Throwable) {
            throw LinkageCell.pass(error)
        }
    }

    private fun outerFailureSite(cause: Any?, arg2: Long, arg3: Long): RuntimeException {
        val cached = LinkageCell.cells.get(3)
        val linked = cached ?: try {
            LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", MethodType.methodType(RuntimeException::class.java, Any::class.java, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType)), null)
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
         * Throws the cached LinkageError instead of returning, on every call.
         */
        fun get(): Any? {
            if (error != null) {
                throw error
            }
            return value
        }

        companion object {
            val cells = AtomicReferenceArray<LinkageCell>(4)

            /**
             * The cell returned is read back after compareAndSet, so it may be another thread's
             * rather than the one just built.
             */
            fun keep(cell: Int, value: Any?, error: LinkageError?): LinkageCell {
                cells.compareAndSet(cell, null, LinkageCell(value, error))
                return cells.get(cell)
            }

            /**
             * The bootstrap gets lookup, name and type. Anything but a CallSite is refused with
             * ClassCastException, and a mismatched target with WrongMethodTypeException; both are
             * then wrapped in BootstrapMethodError.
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
             * An IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
             * NoSuchMethodError and NoSuchFieldException gives NoSuchFieldError. Any other type
             * stays IncompatibleClassChangeError, and the original message is kept.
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
                error.initCause(thrown.cause ?: thrown)
                return error
            }

            /**
             * Rethrows thrown as is and never returns. Callers write throw pass(error) so the
             * compiler sees the branch end.
             */
            fun pass(thrown: Throwable): RuntimeException {
                throw thrown
            }
        }
    }
}
