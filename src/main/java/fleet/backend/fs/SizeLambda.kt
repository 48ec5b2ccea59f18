/*
 * Returns the length from the attributes held by a file attributes view, as a zero-argument
 * function returning Long. Before reading, it asks a lazily linked call site for a string and
 * returns 0 when the string is not null. It also returns 0 when the view has no attributes. A
 * failure while reading is passed through two further call sites that produce the exception to
 * throw. The links for the three call sites and their common bootstrap handle are kept per class
 * in CallSiteLinkage, which keeps the first stored entry for each slot and rethrows a stored
 * linking error on every later use.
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
 * The Lambda arity of 0 matches the no-argument invoke, and the view's attributes are fetched
 * again on each call.
 */
internal class SizeLambda(private val view: FSDFileSystemProvider.FSDFileAttributesView) : Lambda<Long>(0), () -> Long {
    override fun invoke(): Long {
        return when {
            // When this string is non-null the size is reported as 0 and the view is never read.
            // The second key is common to all calls here, while the first key differs from the one
            // passed on the exception paths.
            callSiteString(6583152776070255637L, 107274231306937L) != null ->
                0L
            else -> {
                // Reading the attributes is wrapped so a RuntimeException goes to wrapException
                // and then rethrowException. A null result gives 0 rather than an error.
                val attrs =
                    (try {
                        view.attrs
                    } catch (e: RuntimeException) {
                        // A failure while wrapping is wrapped again as well
                        val wrapped = try {
                            // Throwing the returned exception sends it to the catch below, as does
                            // any RuntimeException raised by the call site itself. Either way,
                            // exactly one exception goes on to rethrowException.
                            throw wrapException(e, 6369661988129162513L, 107274231306937L)
                        } catch (e2: RuntimeException) {
                            e2
                        }
                        throw rethrowException(wrapped, 6369661988129162513L, 107274231306937L)
                    })
                        ?: return 0L
                try {
                    // A failure while reading the length goes only through rethrowException.
                    attrs.length
                } catch (e: RuntimeException) {
                    throw rethrowException(e, 6369661988129162513L, 107274231306937L)
                }
            }
        }
    }


    private fun RuntimeException.passThrough(): RuntimeException = this


    /**
     * Slot 0 is linked on first use from the bootstrap handle with this class's lookup, the fixed
     * name and a (long, long) -> String type. invokeExact relies on site having already matched
     * the target to that type.
     */
    private fun callSiteString(k: Long, methodKey: Long): String? {
        val c = CallSiteLinkage.cells[0]
            ?: try {
                CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", stringType()), null)
            } catch (error: LinkageError) {
                CallSiteLinkage.keep(0, null, error)
            }
        // Anything the target throws, and any cached LinkageError from get, is rethrown unchanged
        // through pass.
        return try {
            (c.get() as CallSite).target.invokeExact(k, methodKey) as String?
        } catch (thrown: Throwable) {
            throw CallSiteLinkage.pass<RuntimeException>(thrown)
        }
    }
    /**
     * Slot 1 resolves the static method a on StringDecoder with the bootstrap shape. A reflective
     * failure is mapped to a LinkageError by failure and stored, so every later call rethrows it.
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
     * The shape is (Lookup, String, MethodType) -> CallSite, which the looked-up method must match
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
     * Slot 2 links an (Object, long, long) -> RuntimeException site. The caller throws the
     * exception it returns.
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
     * Same shape and steps as wrapException but in slot 3, so it links a separate CallSite.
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
         * A stored linking error is rethrown on each read, and the link is never attempted again.
         */
        fun get(): Any? { error?.let { throw it }; return value }
        companion object {
            /**
             * Slot 0 is the string site, 1 the bootstrap handle, 2 the wrap site and 3 the rethrow
             * site. Every instance shares these through the companion.
             */
            val cells = AtomicReferenceArray<CallSiteLinkage>(4)
            /**
             * compareAndSet fills a slot only while it is empty, and reading the slot back hands
             * every racing caller the first stored entry.
             */
            fun keep(i: Int, value: Any?, error: LinkageError? = null): CallSiteLinkage { cells.compareAndSet(i, null, CallSiteLinkage(value, error)); return cells[i] }
            /**
             * Invokes the bootstrap with (lookup, name, type) and requires a CallSite whose target
             * type equals args[2]. Errors are rethrown as they are, and other throwables are
             * wrapped in BootstrapMethodError, which callers catch as a LinkageError and cache.
             */
            fun site(boot: MethodHandle, vararg args: Any?): Any? = try { val cs = boot.invokeWithArguments(*args); if (cs !is CallSite) throw ClassCastException(); if (cs.target.type() != args[2]) throw WrongMethodTypeException(); cs } catch (error: Error) { throw error } catch (error: Throwable) { throw BootstrapMethodError(error) }
            fun constant(boot: MethodHandle, vararg args: Any?): Any? = try { if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup::class.java) throw BootstrapMethodError(); MethodHandles.identity(args[2] as Class<*>).invoke(boot.invokeWithArguments(*args)) } catch (error: Error) { throw error } catch (error: Throwable) { throw BootstrapMethodError(error) }
            /**
             * A LinkageError cause is returned as it is. Otherwise the three reflective kinds
             * become their matching Error and others become IncompatibleClassChangeError. For
             * example, a NoSuchFieldException with no cause turns into a NoSuchFieldError caused
             * by it.
             */
            fun failure(error: ReflectiveOperationException): LinkageError { val cause = error.cause; if (cause is LinkageError) return cause; val kotlin = IncompatibleClassChangeError(error.message); val result = when (error) { is IllegalAccessException -> IllegalAccessError(error.message); is NoSuchMethodException -> NoSuchMethodError(error.message); is NoSuchFieldException -> NoSuchFieldError(error.message); else -> kotlin }; result.initCause(error.cause ?: error); return result }
            /**
             * With T erased the cast checks nothing, so the throwable leaves unchanged. The
             * RuntimeException return type only enables throw pass(...) in callers.
             */
            @Suppress("UNCHECKED_CAST")
            fun <T : Throwable> pass(error: Throwable): RuntimeException { error as T; throw error }
        }
    }
}
