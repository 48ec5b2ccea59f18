/*
 * Reports whether the attributes held by a file attributes view describe a symbolic link, as a
 * zero-argument function returning Boolean. Before reading anything, it asks a lazily linked call
 * site for a string and returns false when that string is not null. It also returns false when the
 * view has no attributes. Failures from reading the attributes are handed to two more call sites,
 * which build the exception that is actually thrown. The three call sites and the bootstrap handle
 * they share are cached per class in CallSiteLinkage, where the first stored result for each slot
 * is kept and a linking error is rethrown on later calls.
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
 * The Lambda arity of 0 matches the no-argument invoke, and the view is read afresh on every call
 * rather than cached.
 */
internal class IsSymbolicLinkLambda(private val view: FSDFileSystemProvider.FSDFileAttributesView) : Lambda<Boolean>(0), () -> Boolean {
    override fun invoke(): Boolean {
        return when {
            // A non-null string here short-circuits to false without touching the view. The second
            // key is the same for every call in this class, while the first key differs from the
            // one used on the exception paths.
            callSiteString(-1205794667955429363L, 78211317558945L) != null ->
                false
            else -> {
                // The view's attributes are read inside a try, so any RuntimeException passes
                // through wrapException and then rethrowException before leaving. A null value
                // yields false rather than an exception.
                val attrs =
                    (try {
                        view.attrs
                    } catch (e: RuntimeException) {
                        // A failure while wrapping is wrapped again as well
                        val wrapped = try {
                            // wrapException returns the exception to throw, and throwing it here
                            // lands in the catch just below. If the call site itself throws a
                            // RuntimeException, that one is caught instead, so either way exactly
                            // one exception reaches rethrowException.
                            throw wrapException(e, -1405952775342139486L, 78211317558945L)
                        } catch (e2: RuntimeException) {
                            e2
                        }
                        throw rethrowException(wrapped, -1405952775342139486L, 78211317558945L)
                    })
                        ?: return false
                try {
                    // Exceptions from reading the flag skip wrapException and go straight to
                    // rethrowException.
                    attrs.isSymlink
                } catch (e: RuntimeException) {
                    throw rethrowException(e, -1405952775342139486L, 78211317558945L)
                }
            }
        }
    }


    private fun RuntimeException.passThrough(): RuntimeException = this


    /**
     * Links slot 0 on first use by calling the bootstrap handle with this class's lookup, the
     * fixed name and a (long, long) -> String type. invokeExact needs that exact type, which site
     * has already checked against the target.
     */
    private fun callSiteString(k: Long, methodKey: Long): String? {
        val c = CallSiteLinkage.cells[0]
            ?: try {
                CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", stringType()), null)
            } catch (error: LinkageError) {
                CallSiteLinkage.keep(0, null, error)
            }
        // Any throwable from the target, or a cached LinkageError raised by get, is rethrown
        // unchanged through pass.
        return try {
            (c.get() as CallSite).target.invokeExact(k, methodKey) as String?
        } catch (thrown: Throwable) {
            throw CallSiteLinkage.pass<RuntimeException>(thrown)
        }
    }
    /**
     * Slot 1 holds a handle to the static method a on StringDecoder with the standard bootstrap
     * shape. A reflective lookup failure is turned into a LinkageError by failure and cached, so
     * every later call rethrows that same error.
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
     * The shape is (Lookup, String, MethodType) -> CallSite, which findStatic must match exactly.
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
     * Slot 2 links a (Object, long, long) -> RuntimeException site. The cause is passed as Object,
     * and the returned exception is for the caller to throw.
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
     * Uses the same linking and call pattern as wrapException but in slot 3, so it gets a separate
     * CallSite even though the name and type are identical.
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
         * A cached linking error is thrown again on each read instead of retrying the link.
         */
        fun get(): Any? { error?.let { throw it }; return value }
        companion object {
            /**
             * The slots are 0 for the string site, 1 for the bootstrap handle, 2 for the wrap site
             * and 3 for the rethrow site. They live in the companion, so all instances share them.
             */
            val cells = AtomicReferenceArray<CallSiteLinkage>(4)
            /**
             * compareAndSet installs only into an empty slot, and the slot is read back
             * afterwards, so racing callers all get the first stored entry.
             */
            fun keep(i: Int, value: Any?, error: LinkageError? = null): CallSiteLinkage { cells.compareAndSet(i, null, CallSiteLinkage(value, error)); return cells[i] }
            /**
             * Calls the bootstrap with (lookup, name, type) and requires a CallSite whose target
             * type equals args[2]. Errors pass through, and any other throwable is wrapped in
             * BootstrapMethodError, which the callers' LinkageError catch then caches.
             */
            fun site(boot: MethodHandle, vararg args: Any?): Any? = try { val cs = boot.invokeWithArguments(*args); if (cs !is CallSite) throw ClassCastException(); if (cs.target.type() != args[2]) throw WrongMethodTypeException(); cs } catch (error: Error) { throw error } catch (error: Throwable) { throw BootstrapMethodError(error) }
            fun constant(boot: MethodHandle, vararg args: Any?): Any? = try { if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup::class.java) throw BootstrapMethodError(); MethodHandles.identity(args[2] as Class<*>).invoke(boot.invokeWithArguments(*args)) } catch (error: Error) { throw error } catch (error: Throwable) { throw BootstrapMethodError(error) }
            /**
             * A LinkageError already present as the cause is reused. Otherwise the three
             * reflective kinds map to their matching Error and anything else maps to
             * IncompatibleClassChangeError. For example, a NoSuchMethodException with no cause
             * becomes a NoSuchMethodError whose cause is that exception.
             */
            fun failure(error: ReflectiveOperationException): LinkageError { val cause = error.cause; if (cause is LinkageError) return cause; val kotlin = IncompatibleClassChangeError(error.message); val result = when (error) { is IllegalAccessException -> IllegalAccessError(error.message); is NoSuchMethodException -> NoSuchMethodError(error.message); is NoSuchFieldException -> NoSuchFieldError(error.message); else -> kotlin }; result.initCause(error.cause ?: error); return result }
            /**
             * The cast to T is erased and checks nothing, so any Throwable is thrown as it is. The
             * RuntimeException return type only lets callers write throw pass(...).
             */
            @Suppress("UNCHECKED_CAST")
            fun <T : Throwable> pass(error: Throwable): RuntimeException { error as T; throw error }
        }
    }
}
