/*
 * Runs a select built by the caller's builder again and again until a clause yields true, then
 * completes with Unit. The lambda class is a hand-written coroutine state machine: invoke makes a
 * fresh copy and starts it. invokeSuspend sets label to 1 before each select and returns
 * COROUTINE_SUSPENDED when the select suspends. The select later resumes the same object with the
 * chosen Boolean. The companion links method handles through a bootstrap method looked up on
 * StringDecoder. It stores each linked call site, or the LinkageError that linking raised, in its
 * own slot of a shared AtomicReferenceArray, so every later call reuses the first outcome.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "CANNOT_OVERRIDE_INVISIBLE_MEMBER")

package fleet.util.channels

import fleet.api.StringDecoder
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.coroutines.jvm.internal.probeCoroutineSuspended
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.selects.SelectBuilder
import kotlinx.coroutines.selects.SelectBuilderImpl

/**
 * SuspendLambda with arity 2 that also implements Function2, so coroutineScope can call it as a
 * suspend CoroutineScope.() -> Unit. The builder is shared by every copy that create makes, while
 * label belongs to each copy.
 */
private class ConsumeAllAndSelectLambda(
    val builder: SelectBuilder<Boolean>.() -> Unit,
    completion: Continuation<*>?,
) : SuspendLambda(2,
                  completion as Continuation<Any?>?), Function2<CoroutineScope, Continuation<Unit>, Any?> {

    // 1 once a select has been started and may have suspended
    internal var label = 0

    /**
     * On the first entry label is 0 and the result is success(Unit). For example, if the select
     * suspends, this returns COROUTINE_SUSPENDED with label 1; a later resume with true reaches
     * state 1 and returns Unit, and a resume with false starts another select.
     */
    public override fun invokeSuspend(`$result`: Result<Any?>): Any? {
        try {
            // The same constant is passed as the last argument of every linked call made in this
            // method.
            val siteKey = 123747786021353L
            // takeIf maps an empty array to null, so an empty array and null take the same path
            // below.
            val keys = decodeSites(-2602608438983871459L, siteKey)?.takeIf { it.isNotEmpty() }
            val suspended = COROUTINE_SUSPENDED
            var selected: Any? = null
            var hasResult = false
            // stays null when the resume label is not consulted
            var state: Int? = null
            // Collects any throwable raised while reading the label, so it is rethrown only after
            // passing through throwableSite2.
            var failure: Throwable? = null
            try {
                if (keys == null) {
                    try {
                        state = label
                    }
                    catch (e: Throwable) {
                        failure = e
                    }
                }
            }
            catch (e: Throwable) {
                // The value returned by throwableSite1 becomes the failure; if linking or the call
                // itself throws, that throwable is kept instead.
                failure = try {
                    throwableSite1(e, -2703517710556441608L, siteKey)
                }
                catch (rethrown: Throwable) {
                    rethrown
                }
            }
            if (failure != null) {
                // Whatever throwableSite2 returns for the failure is what gets thrown, not the
                // failure itself.
                throw throwableSite2(failure, -2703517710556441608L, siteKey)
            }
            // A state of 0 is the first entry, 1 is a resume after a suspended select, and any
            // other value is rejected.
            when (state) {
                null -> {}
                // getOrThrow surfaces a failed start result as an exception before any select is
                // built.
                0 -> `$result`.getOrThrow()
                1 -> {
                    // resumed with the outcome of a suspended select
                    selected = `$result`.getOrThrow()
                    hasResult = true
                }
                else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
            // Each pass either inspects an outcome that is already known or starts a new select.
            while (true) {
                if (hasResult) {
                    // A true outcome ends the loop with Unit. For example, clauses yielding false,
                    // false, then true give three selects followed by Unit.
                    if (selected as Boolean) {
                        selected = Unit
                        if (keys == null) {
                            return selected
                        }
                        continue
                    }
                    // A false outcome is dropped, and the next pass builds a fresh select.
                    hasResult = false
                    continue
                }
                // The label is set before the builder runs, so a resume from this select is routed
                // to state 1.
                label = 1
                // Passing this as the continuation lets a suspended select resume this object
                // directly through invokeSuspend.
                val select = SelectBuilderImpl<Boolean>(this as Continuation<Any?>)
                try {
                    builder.invoke(select)
                }
                catch (e: Throwable) {
                    // An exception from the builder is handed to the select, so it surfaces from
                    // getResult and not from this call.
                    select.handleBuilderException(e)
                }
                val outcome = try {
                    // getResult yields the chosen clause's Boolean, or COROUTINE_SUSPENDED if no
                    // clause was ready.
                    select.getResult()
                }
                catch (e: Throwable) {
                    val rethrown = try {
                        // An exception from getResult passes through throwableSite3 and then
                        // throwableSite4, and the result of the second call is what gets thrown.
                        throwableSite3(e, -2703517710556441608L, siteKey)
                    }
                    catch (thrown: Throwable) {
                        thrown
                    }
                    throw throwableSite4(rethrown, -2703517710556441608L, siteKey)
                }
                selected = outcome
                if (keys == null) {
                    if (outcome === suspended) {
                        try {
                            // Reports the suspension to the coroutine debug probes before control
                            // leaves this frame.
                            probeCoroutineSuspended(this)
                        }
                        catch (e: Throwable) {
                            throw throwableSite4(e, -2703517710556441608L, siteKey)
                        }
                    }
                    try {
                        if (keys != null) {
                            return outcome
                        }
                    }
                    catch (e: Throwable) {
                        throw throwableSite5(e, -2703517710556441608L, siteKey)
                    }
                }
                // The method returns with label still 1, so the next invokeSuspend reads the
                // select outcome from its result.
                if (outcome === suspended) {
                    return suspended
                }
                // An outcome that came back at once is handled on the next pass, the same way a
                // resumed outcome is.
                hasResult = true
            }
        }
        catch (undeclared: Throwable) {
            // rethrow throws the caught throwable unchanged; the throw expression only satisfies
            // the compiler's types.
            throw rethrow<Throwable>(undeclared)
        }
    }

    /**
     * Builds selects in a loop without touching label. It returns Unit once a select's result is
     * true, and the inner loop's break starts a new select when the result is false.
     */
    fun invokeSuspendForInline(`$result`: Any?): Any? {
        try {
            val siteKey = 19478723429036L
            // Uses link slot 7; an empty array counts as null, just as in invokeSuspend.
            val keys = decodeSitesInline(46386550893277016L, siteKey)?.takeIf { it.isNotEmpty() }
            while (true) {
                val select = SelectBuilderImpl<Boolean>(this as Continuation<Any?>)
                try {
                    builder.invoke(select)
                }
                catch (e: Throwable) {
                    select.handleBuilderException(e)
                }
                var result = select.getResult()
                // Each pass of this inner loop inspects the result of one select.
                while (true) {
                    if (keys == null) {
                        try {
                            if (result === COROUTINE_SUSPENDED) {
                                probeCoroutineSuspended(this)
                            }
                        }
                        catch (e: Throwable) {
                            throw throwableSite7(e, 89594581883652285L, siteKey)
                        }
                    }
                    if (!(result as Boolean)) {
                        break
                    }
                    result = Unit
                    if (keys == null) {
                        return result
                    }
                }
            }
        }
        catch (undeclared: Throwable) {
            throw rethrow<Throwable>(undeclared)
        }
    }

    /**
     * Makes a fresh instance with label 0 that shares the builder and completes into the given
     * continuation; the value argument is not used.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return ConsumeAllAndSelectLambda(builder, completion as Continuation<Any?>)
    }

    /**
     * Every call runs on a new copy, so each run keeps its own label, and that copy is started
     * with success(Unit).
     */
    override operator fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? {
        return (create(p1, p2) as ConsumeAllAndSelectLambda).invokeSuspend(Result.success(Unit))
    }

    private companion object {
        private fun identity(e: Throwable): Throwable {
            return e
        }

        /**
         * The cast to T is unchecked under erasure, so thrown is thrown as it is, including
         * checked throwables; the loop never completes, so no value is ever returned.
         */
        private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
            while (true) {
                throw thrown as T
            }
        }

        /**
         * Uses slot 0. The first call links a call site for the type (long, long) -> IntArray; a
         * LinkageError is cached too, so later calls rethrow that same error without linking
         * again.
         */
        private fun decodeSites(p0: Long, p1: Long): IntArray? {
            var linked = cells.get(0)

            if (linked == null) {
                try {
                    linked = keep(0,
                                  site(bootstrapHandle(),
                                       MethodHandles.lookup(),
                                       "Ù",
                                       decodeType()),
                                  null)
                }
                catch (error: LinkageError) {
                    linked = keep(0,
                                  null,
                                  error)
                }
            }

            try {
                // invokeExact needs an exact type match, which is why both arguments are Long and
                // the result is cast to IntArray?, as in decodeType.
                return (requireNotNull(linked).get() as CallSite).target.invokeExact(p0, p1) as IntArray?
            }
            catch (thrown: Throwable) {
                throw pass(thrown)
            }
        }

        /**
         * Uses slot 1 to resolve the static bootstrap method "a" on StringDecoder. A
         * ReflectiveOperationException is turned into a LinkageError by failure, so that it can be
         * cached like any other linking error.
         */
        private fun bootstrapHandle(): MethodHandle {
            var linked = cells.get(1)

            if (linked == null) {
                try {
                    linked = keep(1,
                                  MethodHandles.lookup().findStatic(StringDecoder::class.java,
                                                                    "a",
                                                                    bootstrapType()),
                                  null)
                }
                catch (error: ReflectiveOperationException) {
                    linked = keep(1,
                                  null,
                                  failure(error))
                }
                catch (error: LinkageError) {
                    linked = keep(1,
                                  null,
                                  error)
                }
            }

            return requireNotNull(linked).get() as MethodHandle
        }

        /**
         * The bootstrap signature that findStatic must match: (Lookup, String, MethodType) ->
         * CallSite.
         */
        private fun bootstrapType(): MethodType {
            return MethodType.methodType(CallSite::class.java,
                                         arrayOf(MethodHandles.Lookup::class.java,
                                                 String::class.java,
                                                 MethodType::class.java))
        }

        /**
         * The call-site type used by both decode methods: two primitive longs in, IntArray out.
         */
        private fun decodeType(): MethodType {
            return MethodType.methodType(IntArray::class.java,
                                         arrayOf(Long::class.javaPrimitiveType!!,
                                                 Long::class.javaPrimitiveType!!))
        }

        /**
         * Uses slot 2. Links a call site of type (Object, long, long) -> Throwable and returns the
         * throwable it produces for p0.
         */
        private fun throwableSite1(p0: Any?, p1: Long, p2: Long): Throwable {
            var linked = cells.get(2)

            if (linked == null) {
                try {
                    linked = keep(2,
                                  site(bootstrapHandle(),
                                       MethodHandles.lookup(),
                                       "Ù",
                                       throwableType()),
                                  null)
                }
                catch (error: LinkageError) {
                    linked = keep(2,
                                  null,
                                  error)
                }
            }

            try {
                return (requireNotNull(linked).get() as CallSite).target.invokeExact(p0, p1, p2) as Throwable
            }
            catch (thrown: Throwable) {
                throw pass(thrown)
            }
        }

        /**
         * The call-site type shared by every throwableSite method; the first parameter is Object,
         * so any value can be passed.
         */
        private fun throwableType(): MethodType {
            return MethodType.methodType(Throwable::class.java,
                                         arrayOf(Any::class.java,
                                                 Long::class.javaPrimitiveType!!,
                                                 Long::class.javaPrimitiveType!!))
        }

        /**
         * Same linking scheme as throwableSite1, using slot 3.
         */
        private fun throwableSite2(p0: Any?, p1: Long, p2: Long): Throwable {
            var linked = cells.get(3)

            if (linked == null) {
                try {
                    linked = keep(3,
                                  site(bootstrapHandle(),
                                       MethodHandles.lookup(),
                                       "Ù",
                                       throwableType()),
                                  null)
                }
                catch (error: LinkageError) {
                    linked = keep(3,
                                  null,
                                  error)
                }
            }

            try {
                return (requireNotNull(linked).get() as CallSite).target.invokeExact(p0, p1, p2) as Throwable
            }
            catch (thrown: Throwable) {
                throw pass(thrown)
            }
        }

        /**
         * Same linking scheme as throwableSite1, using slot 4.
         */
        private fun throwableSite3(p0: Any?, p1: Long, p2: Long): Throwable {
            var linked = cells.get(4)

            if (linked == null) {
                try {
                    linked = keep(4,
                                  site(bootstrapHandle(),
                                       MethodHandles.lookup(),
                                       "Ù",
                                       throwableType()),
                                  null)
                }
                catch (error: LinkageError) {
                    linked = keep(4,
                                  null,
                                  error)
                }
            }

            try {
                return (requireNotNull(linked).get() as CallSite).target.invokeExact(p0, p1, p2) as Throwable
            }
            catch (thrown: Throwable) {
                throw pass(thrown)
            }
        }

        /**
         * Same linking scheme as throwableSite1, using slot 5; invokeSuspend calls it from two
         * places.
         */
        private fun throwableSite4(p0: Any?, p1: Long, p2: Long): Throwable {
            var linked = cells.get(5)

            if (linked == null) {
                try {
                    linked = keep(5,
                                  site(bootstrapHandle(),
                                       MethodHandles.lookup(),
                                       "Ù",
                                       throwableType()),
                                  null)
                }
                catch (error: LinkageError) {
                    linked = keep(5,
                                  null,
                                  error)
                }
            }

            try {
                return (requireNotNull(linked).get() as CallSite).target.invokeExact(p0, p1, p2) as Throwable
            }
            catch (thrown: Throwable) {
                throw pass(thrown)
            }
        }

        /**
         * Same linking scheme as throwableSite1, using slot 6.
         */
        private fun throwableSite5(p0: Any?, p1: Long, p2: Long): Throwable {
            var linked = cells.get(6)

            if (linked == null) {
                try {
                    linked = keep(6,
                                  site(bootstrapHandle(),
                                       MethodHandles.lookup(),
                                       "Ù",
                                       throwableType()),
                                  null)
                }
                catch (error: LinkageError) {
                    linked = keep(6,
                                  null,
                                  error)
                }
            }

            try {
                return (requireNotNull(linked).get() as CallSite).target.invokeExact(p0, p1, p2) as Throwable
            }
            catch (thrown: Throwable) {
                throw pass(thrown)
            }
        }

        /**
         * Nine slots, each owned by one method: 0 decodeSites, 1 bootstrapHandle, 2 to 6
         * throwableSite1 to 5, 7 decodeSitesInline and 8 throwableSite7.
         */
        private val cells: AtomicReferenceArray<LinkageCell?> = AtomicReferenceArray(9)

        /**
         * compareAndSet only replaces null, so when threads race the first stored cell wins;
         * returning the stored cell makes the losing threads use the winner's value or error.
         */
        private fun keep(cell: Int, value: Any?, error: LinkageError?): LinkageCell? {
            cells.compareAndSet(cell,
                                null,
                                LinkageCell(value,
                                            error))

            return cells.get(cell)
        }

        /**
         * Always throws; the RuntimeException return type only lets callers write throw pass(...).
         */
        private fun pass(thrown: Throwable): RuntimeException {
            throw thrown
        }

        /**
         * Calls the bootstrap with lookup, name and type, then checks that it got a CallSite whose
         * target type equals the requested type in arguments[2]. Non-Error failures, including
         * these two checks, are wrapped in BootstrapMethodError, a LinkageError, so callers'
         * LinkageError handlers cache them.
         */
        private fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
            try {
                val made = bootstrap.invokeWithArguments(*arguments)

                if (made !is CallSite) {
                    throw ClassCastException()
                }

                if (made.target.type() != arguments[2]) {
                    throw WrongMethodTypeException()
                }

                return made
            }
            catch (error: Error) {
                throw error
            }
            catch (thrown: Throwable) {
                throw BootstrapMethodError(thrown)
            }
        }

        /**
         * Holds either a linked value or the error that linking raised. get returns the value, or
         * throws the same stored error instance on every call.
         */
        private class LinkageCell(val value: Any?, val error: LinkageError?) {

            fun get(): Any? {
                when {
                    (error == null) -> return value
                }

                throw error!!
            }

        }

        /**
         * Requires a bootstrap taking at least two parameters with Lookup first. It invokes the
         * bootstrap and passes the result through an identity handle for the class in
         * arguments[2], which checks the result against that type.
         */
        private fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
            try {
                if (bootstrap.type().parameterCount() < 2 || !bootstrap.type().parameterType(0).equals(MethodHandles.Lookup::class.java)) {
                    throw BootstrapMethodError()
                }

                return MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
            }
            catch (error: Error) {
                throw error
            }
            catch (thrown: Throwable) {
                throw BootstrapMethodError(thrown)
            }
        }

        /**
         * Converts a reflection failure into a LinkageError. An existing LinkageError cause is
         * returned as it is; otherwise the error is chosen by exception type, with
         * IncompatibleClassChangeError as the default. For example, a NoSuchMethodException with
         * no cause becomes a NoSuchMethodError whose cause is that exception.
         */
        private fun failure(thrown: ReflectiveOperationException): LinkageError {
            when {
                (thrown.cause is LinkageError) -> return thrown.cause as LinkageError
                else -> {
                    var replacement: LinkageError = IncompatibleClassChangeError(thrown.message)
                    when {
                        (thrown is IllegalAccessException) -> replacement = IllegalAccessError(thrown.message)
                    }

                    when {
                        (thrown is NoSuchMethodException) -> replacement = NoSuchMethodError(thrown.message)
                    }

                    when {
                        (thrown is NoSuchFieldException) -> replacement = NoSuchFieldError(thrown.message)
                    }

                    // The original's cause is kept when present, so the chain does not gain an
                    // extra layer of reflection wrapping.
                    replacement.initCause(if (thrown.cause == null) thrown else thrown.cause)
                    return replacement
                }
            }

        }

        /**
         * Same as decodeSites, but with its own cached call site in slot 7.
         */
        private fun decodeSitesInline(p0: Long, p1: Long): IntArray? {
            var linked = cells.get(7)

            if (linked == null) {
                try {
                    linked = keep(7,
                                  site(bootstrapHandle(),
                                       MethodHandles.lookup(),
                                       "Ù",
                                       decodeType()),
                                  null)
                }
                catch (error: LinkageError) {
                    linked = keep(7,
                                  null,
                                  error)
                }
            }

            try {
                return (requireNotNull(linked).get() as CallSite).target.invokeExact(p0, p1) as IntArray?
            }
            catch (thrown: Throwable) {
                throw pass(thrown)
            }
        }

        /**
         * Same linking scheme as throwableSite1, using slot 8, and called only from
         * invokeSuspendForInline.
         */
        private fun throwableSite7(p0: Any?, p1: Long, p2: Long): Throwable {
            var linked = cells.get(8)

            if (linked == null) {
                try {
                    linked = keep(8,
                                  site(bootstrapHandle(),
                                       MethodHandles.lookup(),
                                       "Ù",
                                       throwableType()),
                                  null)
                }
                catch (error: LinkageError) {
                    linked = keep(8,
                                  null,
                                  error)
                }
            }

            try {
                return (requireNotNull(linked).get() as CallSite).target.invokeExact(p0, p1, p2) as Throwable
            }
            catch (thrown: Throwable) {
                throw pass(thrown)
            }
        }

    }

}

/**
 * Runs selects built by [builder], one after another, until a clause yields true.
 */
@Suppress("UNCHECKED_CAST")
suspend fun consumeAllAndSelect(builder: SelectBuilder<Boolean>.() -> Unit) {
    // The instance built here has no completion and only acts as a factory: coroutineScope calls
    // invoke, which creates the running copy bound to the scope's continuation.
    coroutineScope(ConsumeAllAndSelectLambda(builder, null) as suspend CoroutineScope.() -> Unit)
}
