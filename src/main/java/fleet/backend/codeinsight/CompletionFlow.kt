/*
 * Runs a completion session as a producer of completion items, and links method-handle call sites
 * that supply the values and wrapped exceptions the session needs. Each call site is built once,
 * on first use, by a bootstrap handle looked up on StringDecoder, and is cached in a shared atomic
 * array with one slot per site. Slot 1 holds the bootstrap handle, and slots 0, 2 and 3 hold the
 * sites it links. completionFlow registers a cancellation handler and then runs completion inside
 * a read action once indexing is finished.
 */
package fleet.backend.codeinsight

import com.intellij.codeInsight.completion.CompletionProcessEx
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.runUnderIndicator
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable

import fleet.api.StringDecoder
import fleet.backend.workspace.globalFleetConnection
import fleet.backend.workspace.launch
import fleet.protocol.code.completion.CompletionItem
import fleet.util.UID
import fleet.util.serialization.DataSerializer

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.HashMap
import java.util.concurrent.atomic.AtomicReferenceArray

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.job

/**
 * Holds one cell per slot, each starting as null. Once a cell is stored in a slot, it is never
 * replaced.
 */
private val serializer_callsites = AtomicReferenceArray<CallSiteCell>(5)

/**
 * A lazily linked call site, or the linkage error that linking it failed with.
 */
private class CallSiteCell(val value: Any?, private val error: LinkageError?) {
    fun get(): Any? {
        // A failed link stores its error, so every later call through that slot throws the same
        // error instead of trying to link again.
        if (this.error != null) throw this.error
        return this.value
    }

    companion object {
        /**
         * Only the first writer's cell is stored. If two threads link the same slot at once, both
         * get back the cell that won the compareAndSet, so they all share one result.
         */
        fun keep(slot: Int, value: Any?, error: LinkageError?): CallSiteCell {
            serializer_callsites.compareAndSet(slot, null, CallSiteCell(value, error))
            return serializer_callsites.get(slot)
        }

        /**
         * Calls the bootstrap handle with the lookup, the name and the expected MethodType, in
         * that order.
         */
        fun site(target: MethodHandle, vararg arguments: Any?): Any {
            return try {
                val site = target.invokeWithArguments(*arguments)
                if (site !is CallSite) throw ClassCastException()
                // arguments[2] is the expected MethodType. A site whose target type differs is
                // rejected here.
                if (site.target.type() != arguments[2]) throw WrongMethodTypeException()
                site
            } catch (throwable: Error) {
                throw throwable
            } catch (throwable: Throwable) {
                throw BootstrapMethodError(throwable)
            }
        }

        /**
         * Turns a reflective failure into the matching linkage error. For example, a
         * NoSuchMethodException becomes a NoSuchMethodError with the same message. If the
         * exception's cause is already a LinkageError, that cause is returned as it is.
         */
        fun failure(error: ReflectiveOperationException): LinkageError {
            if (error.cause is LinkageError) return error.cause as LinkageError
            var bridge: LinkageError = IncompatibleClassChangeError(error.message)
            if (error is IllegalAccessException) bridge = IllegalAccessError(error.message)
            if (error is NoSuchMethodException) bridge = NoSuchMethodError(error.message)
            if (error is NoSuchFieldException) bridge = NoSuchFieldError(error.message)
            // The new error's cause is the reflective exception's own cause, or the exception
            // itself if it has none.
            bridge.initCause(error.cause ?: error)
            return bridge
        }

        /**
         * Never returns. The RuntimeException return type only lets callers write "throw pass(t)",
         * while the original throwable, even a checked one, is what actually propagates.
         */
        fun pass(error: Throwable): RuntimeException = throw error
    }
}

private fun bootstrapType(): MethodType =
    MethodType.methodType(CallSite::class.java, MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)

/**
 * The handle must be a static method on StringDecoder with the standard bootstrap signature from
 * bootstrapType.
 */
private fun bootstrapHandle(): MethodHandle {
    var cell: Any? = serializer_callsites.get(1)
    if (cell == null) {
        try {
            cell = CallSiteCell.keep(
                1,
                MethodHandles.lookup().findStatic(StringDecoder::class.java, "a", bootstrapType()),
                null,
            )
        } catch (error: ReflectiveOperationException) {
            cell = CallSiteCell.keep(1, null, CallSiteCell.failure(error))
        } catch (error: LinkageError) {
            cell = CallSiteCell.keep(1, null, error)
        }
    }
    return (cell as CallSiteCell).get() as MethodHandle
}

/**
 * Links slot 0 on first call. The result comes from invoking the site's target with the two longs
 * and may be null.
 */
private fun decodeSerializers(a: Long, b: Long): Array<DataSerializer<*, *>>? {
    var cell: Any? = serializer_callsites.get(0)
    if (cell == null) {
        try {
            cell = CallSiteCell.keep(
                0,
                CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", serializers_bootstrap_type()),
                null,
            )
        } catch (error: LinkageError) {
            cell = CallSiteCell.keep(0, null, error)
        }
    }
    // invokeExact needs the call's types to match the site's type exactly, which is (long, long)
    // returning a DataSerializer array.
    try {
        @Suppress("UNCHECKED_CAST")
        return ((cell as CallSiteCell).get() as CallSite).target.invokeExact(a, b) as Array<DataSerializer<*, *>>?
    } catch (throwable: Throwable) {
        throw CallSiteCell.pass(throwable)
    }
}

private fun serializers_bootstrap_type(): MethodType =
    MethodType.methodType(arrayOf<DataSerializer<*, *>>().javaClass, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType)

/**
 * Builds an IllegalStateException through the site in slot 2 from the subject and two longs. The
 * site is linked the same way as slot 0.
 */
private fun wrapState(subject: Any?, a: Long, b: Long): IllegalStateException {
    var cell: Any? = serializer_callsites.get(2)
    if (cell == null) {
        try {
            cell = CallSiteCell.keep(
                2,
                CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", subject_state_bootstrap_type()),
                null,
            )
        } catch (error: LinkageError) {
            cell = CallSiteCell.keep(2, null, error)
        }
    }
    try {
        return ((cell as CallSiteCell).get() as CallSite).target.invokeExact(subject, a, b) as IllegalStateException
    } catch (throwable: Throwable) {
        throw CallSiteCell.pass(throwable)
    }
}

private fun subject_state_bootstrap_type(): MethodType =
    MethodType.methodType(IllegalStateException::class.java, Any::class.java, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType)

/**
 * Works like wrapState, but uses slot 3 and returns a RuntimeException.
 */
private fun wrapRuntime(subject: Any?, a: Long, b: Long): RuntimeException {
    var cell: Any? = serializer_callsites.get(3)
    if (cell == null) {
        try {
            cell = CallSiteCell.keep(
                3,
                CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u00d9", subject_runtime_bootstrap_type()),
                null,
            )
        } catch (error: LinkageError) {
            cell = CallSiteCell.keep(3, null, error)
        }
    }
    try {
        return ((cell as CallSiteCell).get() as CallSite).target.invokeExact(subject, a, b) as RuntimeException
    } catch (throwable: Throwable) {
        throw CallSiteCell.pass(throwable)
    }
}

private fun subject_runtime_bootstrap_type(): MethodType =
    MethodType.methodType(RuntimeException::class.java, Any::class.java, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType)

/**
 * Produces the completion items of a session from a read action run in smart mode.
 */
internal suspend fun ProducerScope<CompletionItem>.completionFlow(
    completionId: UID,
    completionApi: BackendCompletionApi,
    project: Project,
    initializationContext: BackendCompletionApi.InitializationContext,
    existingCompletionItems: HashMap<UID, LookupElement>,
) {
    val scope = this
    // This is evaluated before the handler is registered. If it is null, the flow returns early
    // further down, but the handler is already in place.
    val serializers = decodeSerializers(-956051456988807581L, 59540417409883L)
    try {
    // Runs when the producer's job finishes. A normal finish with a non-null value returns early.
    // Every other case, including a null value, ends by cancelling the session.
    scope.coroutineContext.job.invokeOnCompletion { cause ->
        val invoke = decodeSerializers(-8648875447960106207L, 105551572731417L)
        try {
            if (invoke != null) {
                if (cause == null) return@invokeOnCompletion
                BackendCompletionApi.logger.trace("completion cancelled")
            }
        } catch (e: RuntimeException) {
            throw wrapRuntime(e, -8883288285983225184L, 105551572731417L)
        }
        // The cancel runs on the global connection and not on this scope, because this scope's job
        // has already completed by the time the handler runs.
        globalFleetConnection.launch {
            completionApi.cancelCompletionSession(completionId)
        }
    }
    BackendCompletionApi.logger.trace("starting completion flow [$completionId]")

    if (serializers == null) return
    // runReadActionInSmartMode waits until indexing has finished, then holds a read lock while
    // completion runs.
    runUnderIndicator {
        DumbService.getInstance(project)
            .runReadActionInSmartMode(Computable {
                BackendCompletionApi.logger.trace("smart mode ensured")
                // Stops here if the session was cancelled while waiting for smart mode.
                ProgressManager.checkCanceled()
                // use closes the sender once performCompletion returns or throws.
                FleetCompletionItemsSender(
                    initializationContext.process as CompletionProcessEx,
                    existingCompletionItems,
                    scope
                ).use {
                    completionApi.performCompletion(
                        initializationContext,
                        it
                    )
                }
                BackendCompletionApi.logger.trace("completion results collected")
            })
    }
    } catch (e: IllegalStateException) {
        // Only IllegalStateException is wrapped here. Other exceptions from completion propagate
        // unchanged.
        throw wrapState(e, -1010429397949624315L, 59540417409883L)
    }
    // This is only reached after completion returns normally. The early return and thrown
    // exceptions skip this trace.
    BackendCompletionApi.logger.trace("closing completion flow [$completionId]")
}
