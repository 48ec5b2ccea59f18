/*
 * Returns the location of Fleet.cfg that FleetPaths.resolveAppJarsDirectory finds, as a string, or
 * null when that lookup gives null. A RuntimeException from the lookup passes through wrap1 and
 * then wrap2. A failure in converting the path passes through wrap2 only. Each wrapper is a call
 * site linked lazily through StringDecoder's bootstrap method and cached in CallSiteCell.cells,
 * which here has four slots. The bootstrap handle in slot 1 must be available before any other
 * slot can link. Unlike the executable lookup, invoke has no outer catch, so throwables from the
 * linked targets leave it as they are.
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

internal object FrontendFleetCfg : () -> String? {
    override operator fun invoke(): String? {
        val salt = 3613368564637L
        val decoded = decodeString(-5072129143652530532L, salt)
        val path: Path = try {
            try {
                // The elvis return leaves invoke with null straight from inside both tries,
                // without touching the wrappers.
                FleetPaths.resolveAppJarsDirectory("Fleet.cfg") ?: return null
            } catch (e: RuntimeException) {
                // The returned exception is thrown and caught by the outer try, so it also goes
                // through wrap2.
                throw wrap1(e, -5147854086600031637L, salt)
            }
        } catch (e: RuntimeException) {
            throw wrap2(e, -5147854086600031637L, salt)
        }
        try {
            return path.toString()
        } catch (e: RuntimeException) {
            // The same slot 3 call site as the outer catch above is reused here.
            throw wrap2(e, -5147854086600031637L, salt)
        }
    }
    /**
     * Links slot 0 on first use and invokes it with key and salt. invokeExact relies on link
     * having confirmed the (long, long) -> String type.
     */
    private fun decodeString(key: Long, salt: Long): String? {
        val linked = CallSiteCell.cells[0] ?: try {
            CallSiteCell.store(0, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", decodeType()), null)
        } catch (err: LinkageError) {
            CallSiteCell.store(0, null, err)
        }
        return try {
            (linked.get() as CallSite).target.invokeExact(key, salt) as String?
        } catch (thrown: Throwable) {
            CallSiteCell.pass(thrown)
        }
    }
    /**
     * Finds StringDecoder's static method a and caches it in slot 1. A reflective failure is
     * cached as a LinkageError, which get rethrows on every later call.
     */
    private fun bootstrapHandle(): MethodHandle {
        val linked = CallSiteCell.cells[1] ?: try {
            CallSiteCell.store(1, MethodHandles.lookup().findStatic(StringDecoder::class.java, "a", bootstrapType()), null)
        } catch (ex: ReflectiveOperationException) {
            CallSiteCell.store(1, null, CallSiteCell.failure(ex))
        } catch (err: LinkageError) {
            CallSiteCell.store(1, null, err)
        }
        return linked.get() as MethodHandle
    }
    /**
     * Gives (Lookup, String, MethodType) -> CallSite, the standard invokedynamic bootstrap shape.
     */
    private fun bootstrapType(): MethodType {
        val parameterTypes = listOf<Class<*>>(
                MethodHandles.Lookup::class.java,
                String::class.java,
                MethodType::class.java,
        )
        return MethodType.methodType(CallSite::class.java, parameterTypes)
    }
    /**
     * Gives the (long, long) -> String type that link requires of the slot 0 target.
     */
    private fun decodeType(): MethodType {
        val parameterTypes = listOf<Class<*>>(Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
        return MethodType.methodType(String::class.java, parameterTypes)
    }
    /**
     * Links slot 2 on first use and calls its target with the exception and the two longs. A null
     * result falls back to the original exception, and anything thrown propagates through pass.
     */
    private fun wrap1(x: Any, key: Long, salt: Long): RuntimeException {
        val linked = CallSiteCell.cells[2] ?: try {
            CallSiteCell.store(2, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", wrapType()), null)
        } catch (err: LinkageError) {
            CallSiteCell.store(2, null, err)
        }
        return try {
            (linked.get() as CallSite).target.invokeExact(x, key, salt) as RuntimeException? ?: x as RuntimeException
        } catch (thrown: Throwable) {
            CallSiteCell.pass(thrown)
        }
    }
    /**
     * Gives (Object, long, long) -> RuntimeException, the type checked for slots 2 and 3.
     */
    private fun wrapType(): MethodType {
        val parameterTypes = listOf<Class<*>>(Any::class.java, Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
        return MethodType.methodType(RuntimeException::class.java, parameterTypes)
    }
    /**
     * Works like wrap1 but uses slot 3.
     */
    private fun wrap2(x: Any, key: Long, salt: Long): RuntimeException {
        val linked = CallSiteCell.cells[3] ?: try {
            CallSiteCell.store(3, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", wrapType()), null)
        } catch (err: LinkageError) {
            CallSiteCell.store(3, null, err)
        }
        return try {
            (linked.get() as CallSite).target.invokeExact(x, key, salt) as RuntimeException? ?: x as RuntimeException
        } catch (thrown: Throwable) {
            CallSiteCell.pass(thrown)
        }
    }
    // Holds a linked call site or method handle, or the linkage error that kept it from linking.
    private class CallSiteCell private constructor(private val value: Any?, private val error: LinkageError?) {
        /**
         * A stored error is rethrown on every access, so a failed slot is never linked again.
         */
        fun get(): Any? = if (error != null) throw error else value
        companion object {
            /**
             * Four slots: 0 for decodeString, 1 for the bootstrap handle, 2 for wrap1 and 3 for
             * wrap2.
             */
            val cells = AtomicReferenceArray<CallSiteCell?>(4)
            /**
             * compareAndSet keeps only the first cell stored in a slot, and every caller gets that
             * winner back, whether it holds a value or an error.
             */
            fun store(cellIndex: Int, value: Any?, error: LinkageError?): CallSiteCell {
                val cell = CallSiteCell(value, error)
                cells.compareAndSet(cellIndex, null, cell)
                return cells[cellIndex]!!
            }
            /**
             * Accepts only a CallSite whose target type equals args[2]. Errors are rethrown, and
             * any other throwable is wrapped in a BootstrapMethodError.
             */
            fun link(bootstrap: MethodHandle, vararg args: Any?): Any {
                try {
                    val result = bootstrap.invokeWithArguments(*args)
                    if (result !is CallSite) throw ClassCastException()
                    if (result.target.type() != args[2]) throw WrongMethodTypeException()
                    return result
                } catch (err: Error) {
                    throw err
                } catch (thrown: Throwable) {
                    throw BootstrapMethodError(thrown)
                }
            }
            fun constant(bootstrap: MethodHandle, vararg args: Any?): Any? {
                try {
                    if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) throw BootstrapMethodError()
                    val constantType = args[2] as Class<*>
                    return MethodHandles.identity(constantType).invoke(bootstrap.invokeWithArguments(*args))
                } catch (err: Error) {
                    throw err
                } catch (thrown: Throwable) {
                    throw BootstrapMethodError(thrown)
                }
            }
            /**
             * Maps a reflective exception to the matching LinkageError, for example
             * IllegalAccessException to IllegalAccessError, and returns an existing LinkageError
             * cause unchanged.
             */
            fun failure(ex: ReflectiveOperationException): LinkageError {
                val cause = ex.cause
                if (cause is LinkageError) return cause
                val linkageError = when (ex) {
                    is IllegalAccessException -> IllegalAccessError(ex.message)
                    is NoSuchMethodException -> NoSuchMethodError(ex.message)
                    is NoSuchFieldException -> NoSuchFieldError(ex.message)
                    else -> IncompatibleClassChangeError(ex.message)
                }
                linkageError.initCause(cause ?: ex)
                return linkageError
            }
            /**
             * Its Nothing type lets the call close a try expression.
             */
            fun pass(throwable: Throwable): Nothing {
                throw throwable
            }
        }
    }
}
