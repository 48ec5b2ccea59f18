/*
 * Returns the last-modified value from the attributes held by a file attributes view, as a
 * zero-argument function returning Long. Before reading anything, it asks a lazily linked call
 * site for a string and returns 0 when that string is not null. It also returns 0 when the view
 * has no attributes. Failures while reading are routed through two more call sites, which produce
 * the exception that is thrown. Those call sites and their shared bootstrap handle are cached per
 * class in CallSiteLinkage, where the first stored entry for each slot is kept and a linking error
 * is rethrown on every later use.
 */
package fleet.backend.fs

import fleet.api.StringDecoder
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlin.jvm.internal.Lambda

/**
 * The Lambda arity of 0 matches the parameterless invoke, and nothing read from the view is kept
 * between calls.
 */
internal class ModifiedLambda(private val view: FSDFileSystemProvider.FSDFileAttributesView) : Lambda<Long>(0), () -> Long {
    override fun invoke(): Long {
        return when {
            // A non-null string makes the result 0 without reading the view. The second key is
            // shared by every call in this class, while the first key differs from the one passed
            // on the exception paths.
            callSiteString(4733295457677102841L, 110117163384917L) != null ->
                0L
            else -> {
                // Reading the attributes is guarded so a RuntimeException goes through
                // wrapException and then rethrowException. A null value yields 0 instead of an
                // error.
                val attrs =
                    (try {
                        view.attrs
                    } catch (e: RuntimeException) {
                        // A failure while wrapping is wrapped again as well
                        val wrapped = try {
                            // The exception returned by wrapException is thrown and caught just
                            // below. A RuntimeException thrown by the call site itself is caught
                            // the same way, so one exception always moves on to rethrowException.
                            throw wrapException(e, 4794632620413609285L, 110117163384917L)
                        } catch (e2: RuntimeException) {
                            e2
                        }
                        throw rethrowException(wrapped, 4794632620413609285L, 110117163384917L)
                    })
                        ?: return 0L
                try {
                    // A RuntimeException while reading the timestamp goes only through
                    // rethrowException.
                    attrs.lastModified
                } catch (e: RuntimeException) {
                    throw rethrowException(e, 4794632620413609285L, 110117163384917L)
                }
            }
        }
    }


    private fun RuntimeException.passThrough(): RuntimeException = this


    /**
     * On first use, slot 0 is linked from the bootstrap handle with this class's lookup, the fixed
     * name and a (long, long) -> String type. site has already confirmed that the target has
     * exactly that type, which invokeExact requires.
     */
    private fun callSiteString(k: Long, methodKey: Long): String? {
        val c = CallSiteLinkage.cells[0]
            ?: try {
                CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", stringType()), null)
            } catch (error: LinkageError) {
                CallSiteLinkage.keep(0, null, error)
            }
        // Whatever the target throws, or a cached LinkageError from get, leaves unchanged through
        // pass.
        return try {
            (c.get() as CallSite).target.invokeExact(k, methodKey) as String?
        } catch (thrown: Throwable) {
            throw CallSiteLinkage.pass<RuntimeException>(thrown)
        }
    }
    /**
     * Slot 1 looks up the static method a on StringDecoder with the bootstrap shape. A reflective
     * failure is converted by failure and stored, so later calls rethrow it instead of looking up
     * again.
     */
    private fun bootstrapHandle(): MethodHandle {
        val c = CallSiteLinkage.cells[1]
            ?: try {
                CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(StringDecoder::class.java, "a", bootstrapType()), null)
            } catch (e: ReflectiveOperationException) {
                CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e))
            } catch (e: LinkageError) {
                CallSiteLinkage.keep(1, null, e)
            }
        return c.get() as MethodHandle
    }
    /**
     * The shape is (Lookup, String, MethodType) -> CallSite, which must match the target method
     * exactly.
     */
    private fun bootstrapType(): MethodType {
        val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
        return MethodType.methodType(CallSite::class.java, parameters)
    }
    private fun stringType(): MethodType {
        val parameters = arrayOf<Class<*>>(Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
        return MethodType.methodType(String::class.java, parameters)
    }
    /**
     * Slot 2 holds an (Object, long, long) -> RuntimeException site that returns the exception the
     * caller then throws.
     */
    private fun wrapException(cause: Any?, k: Long, methodKey: Long): RuntimeException {
        val c = CallSiteLinkage.cells[2]
            ?: try {
                CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionType()), null)
            } catch (error: LinkageError) {
                CallSiteLinkage.keep(2, null, error)
            }
        return try {
            (c.get() as CallSite).target.invokeExact(cause, k, methodKey) as RuntimeException
        } catch (thrown: Throwable) {
            throw CallSiteLinkage.pass<RuntimeException>(thrown)
        }
    }
    private fun exceptionType(): MethodType {
        val parameters = arrayOf<Class<*>>(Any::class.java, Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
        return MethodType.methodType(RuntimeException::class.java, parameters)
    }
    /**
     * Follows the wrapException pattern but uses slot 3, giving it its own CallSite despite the
     * identical name and type.
     */
    private fun rethrowException(cause: Any?, k: Long, methodKey: Long): RuntimeException {
        val c = CallSiteLinkage.cells[3]
            ?: try {
                CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", exceptionType()), null)
            } catch (error: LinkageError) {
                CallSiteLinkage.keep(3, null, error)
            }
        return try {
            (c.get() as CallSite).target.invokeExact(cause, k, methodKey) as RuntimeException
        } catch (thrown: Throwable) {
            throw CallSiteLinkage.pass<RuntimeException>(thrown)
        }
    }

    // Caches each linked call site or bootstrap handle, or the error met while linking it
    private class CallSiteLinkage private constructor(private val value: Any?, private val error: LinkageError?) {
        /**
         * A stored linking error is rethrown on every read, so the link is never retried.
         */
        fun get(): Any? { error?.let { throw it }; return value }
        companion object {
            /**
             * Slot 0 holds the string site, 1 the bootstrap handle, 2 the wrap site and 3 the
             * rethrow site. They are shared by all instances through the companion.
             */
            val cells = AtomicReferenceArray<CallSiteLinkage>(4)
            /**
             * Only an empty slot is filled, and the slot is then read back, so a thread that loses
             * a race gets the winner's entry.
             */
            fun keep(i: Int, value: Any?, error: LinkageError? = null): CallSiteLinkage { cells.compareAndSet(i, null, CallSiteLinkage(value, error)); return cells[i] }
            /**
             * Invokes the bootstrap with (lookup, name, type) and insists on a CallSite whose
             * target type equals args[2]. Errors pass through, and other throwables become a
             * BootstrapMethodError, a LinkageError that callers cache.
             */
            fun site(boot: MethodHandle, vararg args: Any?): Any? = try { val cs = boot.invokeWithArguments(*args); if (cs !is CallSite) throw ClassCastException(); if (cs.target.type() != args[2]) throw WrongMethodTypeException(); cs } catch (error: Error) { throw error } catch (error: Throwable) { throw BootstrapMethodError(error) }
            fun constant(boot: MethodHandle, vararg args: Any?): Any? = try { if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup::class.java) throw BootstrapMethodError(); MethodHandles.identity(args[2] as Class<*>).invoke(boot.invokeWithArguments(*args)) } catch (error: Error) { throw error } catch (error: Throwable) { throw BootstrapMethodError(error) }
            /**
             * An existing LinkageError cause is returned directly. Otherwise the three reflective
             * kinds map to their matching Error and any other kind maps to
             * IncompatibleClassChangeError. For example, an IllegalAccessException without a cause
             * becomes an IllegalAccessError with that exception as its cause.
             */
            fun failure(error: ReflectiveOperationException): LinkageError { val cause = error.cause; if (cause is LinkageError) return cause; val kotlin = IncompatibleClassChangeError(error.message); val result = when (error) { is IllegalAccessException -> IllegalAccessError(error.message); is NoSuchMethodException -> NoSuchMethodError(error.message); is NoSuchFieldException -> NoSuchFieldError(error.message); else -> kotlin }; result.initCause(error.cause ?: error); return result }
            /**
             * The erased cast never fails, so the throwable is rethrown as it is. The
             * RuntimeException return type exists only for throw pass(...) at call sites.
             */
            @Suppress("UNCHECKED_CAST")
            fun <T : Throwable> pass(error: Throwable): RuntimeException { error as T; throw error }
        }
    }
}
