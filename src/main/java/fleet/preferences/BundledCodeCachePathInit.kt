/*
 * Produces the bundled code cache path, taking the fleet.code.cache.path property when set and
 * otherwise letting FleetPaths.resolveBasePath resolve two relative names. invoke first calls a
 * lazily linked call site with two longs. It then routes any RuntimeException from the property
 * read or from the resolution through one of two more call sites, which return the exception to
 * throw. The call sites share one bootstrap handle and are linked on first use. Each outcome,
 * handle or LinkageError, is kept in a four-slot array private to this object and reused by later
 * calls.
 */
package fleet.preferences

import fleet.api.StringDecoder
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * Supplies the bundled code cache path. The "fleet.code.cache.path" property is used when it is
 * non-null; otherwise the two relative names go to resolveBasePath.
 */
internal object BundledCodeCachePathInit : Function0<Path> {
    /**
     * Every call site here gets the same key as its last argument, and both failure sites also
     * share their first long. Only which site is used tells a property failure from a resolution
     * failure.
     */
    override fun invoke(): Path {
        val key = 124856389883089L
        val guard = guardSite(6255605082824878544L, key)
        val property = try {
            fleetProperty("fleet.code.cache.path")
        } catch (exception: RuntimeException) {
            throw propertyFailureSite(exception, 6324162487488140409L, key)
        }
        // A set property wins outright: a value of /opt/cache yields Path.of("/opt/cache") and
        // resolveBasePath is skipped.
        var result: Path? = if (property != null) Path.of(property) else null

        // Only resolution runs under this catch, so its failures reach outerFailureSite and never
        // propertyFailureSite.
        try {
            if (result == null) {
                result = FleetPaths.resolveBasePath("build/build/code-cache", "code-cache")
            }
            return result
        } catch (exception: RuntimeException) {
            throw outerFailureSite(exception, 6324162487488140409L, key)
        }
    }

    private fun passThrough(exception: RuntimeException): RuntimeException {
        return exception
    }

    /**
     * Links slot 0 on first use and calls its (long, long) -> String target. A LinkageError met
     * while linking is stored, so get rethrows it now and on every later call.
     */
    private fun guardSite(arg1: Long, arg2: Long): String? {
        val cached = LinkageCell.cells.get(0)
        val linked = cached ?: try {
            LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", MethodType.methodType(
               String::class.java, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType)), null)
        } catch (error: LinkageError) {
            LinkageCell.keep(0, null, error)
        }

        try {
            return (linked.get() as CallSite).target.invokeExact(arg1, arg2) as String?
        } catch (error: Throwable) {
            throw LinkageCell.pass(error)
        }
    }

    /**
     * Finds the static method a on StringDecoder with the (Lookup, String, MethodType) -> CallSite
     * bootstrap shape and keeps it in slot 1, which all three call sites share.
     */
    private fun bootstrapHandle(): MethodHandle {
        val cached = LinkageCell.cells.get(1)
        val linked: LinkageCell = cached ?: try {
            LinkageCell.keep(1, MethodHandles.lookup().findStatic(StringDecoder::class.java, "a",
                MethodType.methodType(CallSite::class.java, MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)), null)
        } catch (error: ReflectiveOperationException) {
            LinkageCell.keep(1, null, LinkageCell.failure(error))
        } catch (error: LinkageError) {
            LinkageCell.keep(1, null, error)
        }

        return linked.get() as MethodHandle
    }

    /**
     * Returns the exception that the slot 2 target picks for cause. When the target returns null,
     * cause itself is returned, which works only if it is a RuntimeException.
     */
    private fun propertyFailureSite(cause: Any?, arg2: Long, arg3: Long): RuntimeException {
        val cached = LinkageCell.cells.get(2)
        val linked: LinkageCell = cached ?: try {
            LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", MethodType.methodType(
                RuntimeException::class.java, Any::class.java, Long::class.javaPrimitiveType,
                    Long::class.javaPrimitiveType)), null)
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
        val linked: LinkageCell = cached ?: try {
            LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", MethodType.methodType(
                RuntimeException::class.java, Any::class.java, Long::class.javaPrimitiveType,
                    Long::class.javaPrimitiveType)), null)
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
        fun get(): Any? {
            if (error != null) {
                throw error
            }
            return value
        }

        companion object {
            val cells = AtomicReferenceArray<LinkageCell>(4)

            /**
             * compareAndSet lets only the first writer fill a slot. A thread that lost the race
             * gets the winner's cell back, so concurrent first calls all see one outcome.
             */
            fun keep(cell: Int, value: Any?, error: LinkageError?): LinkageCell {
                cells.compareAndSet(cell, null, LinkageCell(value, error))
                return cells.get(cell)
            }

            /**
             * arguments are lookup, name and MethodType, so arguments[2] is the requested type,
             * and the target must match it exactly. Errors pass through unchanged, and any other
             * throwable is wrapped in BootstrapMethodError.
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
             * Turns a reflective failure into a LinkageError, and a LinkageError cause is returned
             * as is. Otherwise, a NoSuchMethodException with no cause, for example, becomes a
             * NoSuchMethodError chained to that exception, and an unmatched type becomes
             * IncompatibleClassChangeError.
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

            fun pass(thrown: Throwable): RuntimeException {
                throw thrown
            }
        }
    }
}
