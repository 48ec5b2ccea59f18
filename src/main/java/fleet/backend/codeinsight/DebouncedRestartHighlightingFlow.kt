/*
 * Emits a trace log line for a document whenever this suspend function is invoked, but only when a
 * serializer array resolves to non-null and trace logging is enabled. The serializer array and the
 * exception converters are produced through call sites that are linked on first use. Each call
 * site is built by a bootstrap handle looked up on StringDecoder. Linked sites, the bootstrap
 * handle and any linkage error are cached in a five-slot atomic array shared by every instance, so
 * linking happens at most once per slot.
 */
package fleet.backend.codeinsight

import fleet.api.StringDecoder
import fleet.util.UID
import fleet.util.serialization.DataSerializer
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

internal class DebouncedRestartHighlightingFlow(private val documentId: UID) : suspend (Any?) -> Unit {

    // Lazily linked call sites and handles, cached once per cell together with any linkage failure.
    private class CallSiteLinkage(private val value: Any?, private val error: LinkageError?) {
        /**
         * Returns the cached value, or rethrows the cached error, so a slot whose linking failed
         * fails the same way on every later call instead of retrying.
         */
        fun get(): Any? {
            if (error != null) {
                throw error
            } else {
                return value
            }
        }
        companion object {
            /**
             * Slot 0 holds the serializer site, slot 1 the bootstrap handle, and slots 2 to 4 the
             * IllegalStateException sites.
             */
            val cells: AtomicReferenceArray<CallSiteLinkage?> = AtomicReferenceArray<CallSiteLinkage?>(5)
            fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage {
                // Only the first writer to an empty slot wins; a thread that loses the race drops
                // its own object and returns the winner's, so all callers share one linkage per
                // slot.
                cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
                return cells.get(cell)!!
            }
            fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
                try {
                    // The arguments are the lookup, the name and the expected MethodType, so
                    // arguments[2] is the type the call site's target must match.
                    val made: Any? = bootstrap.invokeWithArguments(*arguments)
                    if (made !is CallSite) {
                        throw ClassCastException()
                    }
                    // For example, slot 0 expects (long, long) returning a DataSerializer array;
                    // any other target type is rejected here rather than failing later in
                    // invokeExact.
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
                    if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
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
             * Maps a reflective failure to the matching LinkageError. A cause that is already a
             * LinkageError is returned as is; otherwise IllegalAccessException,
             * NoSuchMethodException and NoSuchFieldException get their Error counterparts, and
             * anything else becomes IncompatibleClassChangeError.
             */
            fun failure(thrown: ReflectiveOperationException): LinkageError {
                val cause: Throwable? = thrown.cause
                if (cause is LinkageError) {
                    return cause
                } else {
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
                    // The original cause is kept if present, otherwise the reflective exception
                    // itself.
                    error.initCause(cause ?: thrown)
                    return error
                }
            }
            /**
             * Rethrows the given throwable itself; the declared return type only lets callers
             * write throw pass(...) so that the branch ends, while checked throwables from
             * invokeExact still propagate unchanged.
             */
            fun pass(thrown: Throwable): RuntimeException {
                throw thrown
            }
        }
    }

    override suspend fun invoke(value: Any?) {
        // A null array here switches the trace off, whatever the logger level.
        val serializers: Array<DataSerializer<*, *>>? = this.resolveSerializers(6195932455301175588L, 6428102775836L)
        val traceEnabled: Boolean = try {
            serializers != null && logger.isTraceEnabled
        } catch (e: IllegalStateException) {
            // An IllegalStateException from the check is converted through the call site in slot 4
            // and thrown in its place.
            throw linkIllegalState3(e, 6249143655241204415L, 6428102775836L)
        }
        if (traceEnabled) {
            logger.trace("Document@$documentId: debouncedRestartHighlightingFlow emit")
        }
    }

    companion object {
        private fun passThroughIllegalState(e: IllegalStateException): IllegalStateException {
            return e
        }

    }

    private fun resolveSerializers(p0: Long, p1: Long): Array<DataSerializer<*, *>>? {
        // A non-null slot means linking already happened, or already failed, so neither is redone.
        var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(0)
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", serializersType()), null)
            } catch (error: LinkageError) {
                // Caching the error makes every later call rethrow it from get.
                linked = CallSiteLinkage.keep(0, null, error)
            }
        }
        try {
            // invokeExact needs the arguments to match the linked (long, long) type exactly, so
            // both parameters stay primitive longs.
            return (linked!!.get() as CallSite).target.invokeExact(p0, p1) as Array<DataSerializer<*, *>>?
        } catch (thrown: Throwable) {
            throw CallSiteLinkage.pass(thrown)
        }
    }

    private fun bootstrapHandle(): MethodHandle {
        var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(1)
        if (linked == null) {
            try {
                // Reflective lookup failures are turned into LinkageErrors so the slot always
                // caches an Error.
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(StringDecoder::class.java, "a", bootstrapType()), null)
            } catch (error: ReflectiveOperationException) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error))
            } catch (error: LinkageError) {
                linked = CallSiteLinkage.keep(1, null, error)
            }
        }
        return linked!!.get() as MethodHandle
    }

    private fun bootstrapType(): MethodType {
        val parameters: Array<Class<*>> = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
        // This is the standard invokedynamic bootstrap shape: Lookup, name and MethodType in,
        // CallSite out.
        return MethodType.methodType(CallSite::class.java, parameters)
    }

    private fun serializersType(): MethodType {
        val parameters: Array<Class<*>> = arrayOf<Class<*>>(Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
        // The return type is the runtime class of a DataSerializer array, which site compares with
        // the target type.
        return MethodType.methodType(arrayOf<DataSerializer<*, *>>().javaClass, parameters)
    }

    /**
     * Builds an IllegalStateException from an object and two longs through the site in slot 2; the
     * two methods below do the same with slots 3 and 4.
     */
    private fun linkIllegalState1(p0: Any?, p1: Long, p2: Long): IllegalStateException {
        var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(2)
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", illegalStateType()), null)
            } catch (error: LinkageError) {
                linked = CallSiteLinkage.keep(2, null, error)
            }
        }
        try {
            return (linked!!.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException
        } catch (thrown: Throwable) {
            throw CallSiteLinkage.pass(thrown)
        }
    }

    private fun illegalStateType(): MethodType {
        // The first parameter is typed Any, so the exact invocation accepts the caught exception
        // as its argument.
        val parameters: Array<Class<*>> = arrayOf<Class<*>>(Any::class.java, Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)
        return MethodType.methodType(IllegalStateException::class.java, parameters)
    }

    private fun linkIllegalState2(p0: Any?, p1: Long, p2: Long): IllegalStateException {
        var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(3)
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", illegalStateType()), null)
            } catch (error: LinkageError) {
                linked = CallSiteLinkage.keep(3, null, error)
            }
        }
        try {
            return (linked!!.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException
        } catch (thrown: Throwable) {
            throw CallSiteLinkage.pass(thrown)
        }
    }

    private fun linkIllegalState3(p0: Any?, p1: Long, p2: Long): IllegalStateException {
        var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(4)
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", illegalStateType()), null)
            } catch (error: LinkageError) {
                linked = CallSiteLinkage.keep(4, null, error)
            }
        }
        try {
            return (linked!!.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalStateException
        } catch (thrown: Throwable) {
            throw CallSiteLinkage.pass(thrown)
        }
    }

}
