/*
 * Runs a project-roots update loop as a suspend lambda on its own single-thread dispatcher. On the
 * first resume it builds an executor, starts `ProjectRootsUpdateLoop` under `withContext`, sets
 * `label` to 1 and returns `COROUTINE_SUSPENDED` if the loop suspends. When the loop later resumes
 * this coroutine, the failure, if any, is rethrown and `Unit` is returned. The companion helpers
 * lazily link call sites through one bootstrap method handle, caching each link or linkage error
 * in a six-slot atomic array that all helpers share. The catch blocks route every caught
 * `IllegalStateException` through those linked handlers and throw what they return.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package fleet.backend.project

import fleet.api.ProjectRootId
import fleet.api.StringDecoder
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

/**
 * Keeps the owner, the project map and the updates flow so that `create` can copy them into a
 * fresh instance per invocation; the arity 2 given to `SuspendLambda` matches the two parameters
 * of `Function2`.
 */
internal class FleetProjectRootsHookApiImpl11(
    private val owner: FleetProjectRootsHookApiImpl,
    private val projects: ConcurrentHashMap<ProjectRootId, FleetProjectRootsHookApiImpl.ProjectInfo>,
    private val projectUpdatesFlow: MutableStateFlow<Pair<Collection<FleetProjectRootsHookApiImpl.ProjectInfo>, Collection<ProjectRootId>>>,
    continuation: Continuation<Unit>,
) : SuspendLambda(2, continuation as Continuation<Any?>), Function2<CoroutineScope, Continuation<Unit>, Any?> {

    // Resume point of this coroutine: 0 before the first run, 1 after the update loop was started.
    internal var label: Int = 0

    /**
     * Builds a fresh instance bound to `p2` and starts it with a success result, so the first pass
     * enters the `label == 0` branch.
     */
    override operator fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? {
        return (create(p1, p2) as FleetProjectRootsHookApiImpl11).invokeSuspend(Result.success(Unit))
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val key = 71589182241985L
        // The two constants go to the call site linked in cell 0; a null result makes `state`
        // null, so the `when` does nothing and the method falls through to return `Unit`.
        val entrySite = decodeEntrySite(-205255462992320652L, key)
        val suspended = COROUTINE_SUSPENDED
        // Starts as `this` rather than `COROUTINE_SUSPENDED`, so any path that never starts the
        // loop ends at the final `return Unit`.
        var outcome: Any? = this
        // Failures pass through the linked exception handlers in turn before being thrown.
        val state: Int? = try {
            try {
                try {
                    if (entrySite == null) null else label
                } catch (failure: IllegalStateException) {
                    throw rethrowState(failure, -130956043171938232L, key)
                }
            } catch (failure: IllegalStateException) {
                throw rethrowStateAgain(failure, -130956043171938232L, key)
            }
        } catch (failure: IllegalStateException) {
            throw failState(failure, -130956043171938232L, key)
        }
        when (state) {
            null -> {}
            0 -> {
                try {
                    try {
                        // Rethrows a failure passed in by `resumeWith` before any work starts.
                        result.getOrThrow()
                        if (entrySite == null) {
                            return Unit
                        }
                    } catch (failure: IllegalStateException) {
                        throw rethrowStateAgain(failure, -130956043171938232L, key)
                    }
                    // Each run gets its own executor; the `finally` in `call` shuts it down once
                    // the loop completes or throws, so its thread does not outlive the loop.
                    val service = Executors.newSingleThreadExecutor()
                    val context: CoroutineContext = service.asCoroutineDispatcher()
                    @Suppress("UNCHECKED_CAST")
                    val function = ProjectRootsUpdateLoop(owner, projects, projectUpdatesFlow, null) as suspend CoroutineScope.() -> Any?
                    label = 1
                    val call: suspend () -> Any? = { try { withContext(context, function) } finally { service.shutdown() } }
                    // Runs `call` on the current thread with this instance as its completion; it
                    // returns `COROUTINE_SUSPENDED` once `withContext` suspends, or the loop's
                    // result if it finishes without suspending.
                    outcome = call.startCoroutineUninterceptedOrReturn(this)
                } catch (failure: IllegalStateException) {
                    throw failState(failure, -130956043171938232L, key)
                }
            }
            1 -> {
                // Reached when the loop resumes this coroutine; a loop failure is rethrown here to
                // the caller.
                result.getOrThrow()
                return Unit
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        try {
            // Returning the marker tells the caller that this coroutine is paused and will be
            // resumed later.
            if (outcome === suspended) {
                return suspended
            }
        } catch (failure: IllegalStateException) {
            throw resumeState(failure, -130956043171938232L, key)
        }
        return Unit
    }

    /**
     * The `value` (the scope) is ignored; only the captured fields and the new completion make up
     * the copy.
     */
    public override fun create(
        value: Any?,
        completion: Continuation<*>,
    ): Continuation<Unit> {
        @Suppress("UNCHECKED_CAST")
        return FleetProjectRootsHookApiImpl11(owner, projects, projectUpdatesFlow, completion as Continuation<Unit>)
    }

    companion object {
        @JvmStatic
        private fun echoException(value: IllegalStateException): IllegalStateException {
            return value
        }

        @JvmStatic
        private fun decodeEntrySite(first: Long, second: Long): IntArray? {
            var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(0)
            if (linked == null) {
                linked = try {
                    CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", decodeType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(0, null, error)
                }
            }
            try {
                // `invokeExact` needs the call's types to match `decodeType` exactly: two
                // primitive longs in and an `IntArray?` out. Anything thrown by the target is
                // rethrown unchanged by `pass`.
                return linked.get<CallSite>().target.invokeExact(first, second) as IntArray?
            } catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        @JvmStatic
        private fun bootstrapHandle(): MethodHandle {
            var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(1)
            if (linked == null) {
                linked = try {
                    CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(StringDecoder::class.java, "a", bootstrapType()), null)
                } catch (error: ReflectiveOperationException) {
                    CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error))
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(1, null, error)
                }
            }
            return linked.get()
        }

        @JvmStatic
        private fun bootstrapType(): MethodType {
            val parameters = arrayOf<Class<*>>(
                MethodHandles.Lookup::class.java,
                String::class.java,
                MethodType::class.java,
            )
            return MethodType.methodType(CallSite::class.java, parameters)
        }

        @JvmStatic
        private fun decodeType(): MethodType {
            val parameters = arrayOf<Class<*>>(
                java.lang.Long.TYPE,
                java.lang.Long.TYPE,
            )
            return MethodType.methodType(IntArray::class.java, parameters)
        }

        @JvmStatic
        private fun rethrowState(value: Any?, first: Long, second: Long): IllegalStateException {
            var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(2)
            if (linked == null) {
                linked = try {
                    CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", stateType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(2, null, error)
                }
            }
            try {
                return linked.get<CallSite>().target.invokeExact(value, first, second) as IllegalStateException
            } catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        @JvmStatic
        private fun stateType(): MethodType {
            val parameters = arrayOf<Class<*>>(
                Any::class.java,
                java.lang.Long.TYPE,
                java.lang.Long.TYPE,
            )
            return MethodType.methodType(IllegalStateException::class.java, parameters)
        }

        @JvmStatic
        private fun rethrowStateAgain(value: Any?, first: Long, second: Long): IllegalStateException {
            var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(3)
            if (linked == null) {
                linked = try {
                    CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", stateType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(3, null, error)
                }
            }
            try {
                return linked.get<CallSite>().target.invokeExact(value, first, second) as IllegalStateException
            } catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        @JvmStatic
        private fun failState(value: Any?, first: Long, second: Long): IllegalStateException {
            var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(4)
            if (linked == null) {
                linked = try {
                    CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", stateType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(4, null, error)
                }
            }
            try {
                return linked.get<CallSite>().target.invokeExact(value, first, second) as IllegalStateException
            } catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        @JvmStatic
        private fun resumeState(value: Any?, first: Long, second: Long): IllegalStateException {
            var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(5)
            if (linked == null) {
                linked = try {
                    CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", stateType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(5, null, error)
                }
            }
            try {
                return linked.get<CallSite>().target.invokeExact(value, first, second) as IllegalStateException
            } catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }
    }

    /**
     * Holds either a linked value or the `LinkageError` raised while linking it, never used to
     * hold both.
     */
    private class CallSiteLinkage private constructor(
        private val value: Any?,
        private val error: LinkageError?,
    ) {
        /**
         * Throws the stored error on every call; otherwise it returns the value with an unchecked
         * cast, so a wrong `T` fails only at the caller's use site.
         */
        fun <T> get(): T {
            error?.let {
                throw it
            }
            @Suppress("UNCHECKED_CAST")
            return value as T
        }

        companion object {
            @JvmStatic
            val cells = AtomicReferenceArray<CallSiteLinkage>(6)

            @JvmStatic
            fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage {
                // Only an empty slot is filled, so when two threads link the same cell at once,
                // both get the first stored entry and the other result is dropped.
                cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
                return cells[cell]!!
            }

            @JvmStatic
            fun failure(thrown: ReflectiveOperationException): LinkageError {
                // Maps a reflection exception to the matching error type. For example, a
                // `NoSuchMethodException` becomes a `NoSuchMethodError` with the same message;
                // unlisted types become `IncompatibleClassChangeError`. The cause is set to the
                // original cause, or to the exception itself.
                if (thrown.cause is LinkageError) return thrown.cause as LinkageError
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

            @JvmStatic
            fun pass(thrown: Throwable): RuntimeException {
                // Never returns normally; the `RuntimeException` return type only lets callers
                // write `throw pass(...)`.
                throw thrown
            }

            @JvmStatic
            fun site(bootstrap: MethodHandle, vararg arguments: Any?): CallSite {
                val linkedSite: CallSite
                try {
                    val target = bootstrap.invokeWithArguments(*arguments)
                    if (target !is CallSite) {
                        throw ClassCastException()
                    }
                    if (target.target.type() != arguments[2]) {
                        throw WrongMethodTypeException()
                    }
                    linkedSite = target
                } catch (thrown: Throwable) {
                    if (thrown is Error) throw thrown
                    throw BootstrapMethodError(thrown)
                }
                return linkedSite
            }

            @JvmStatic
            fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any {
                return try {
                    if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
                        throw BootstrapMethodError()
                    }
                    MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
                } catch (thrown: Throwable) {
                    if (thrown is Error) throw thrown
                    throw BootstrapMethodError(thrown)
                }
            }
        }
    }
}
