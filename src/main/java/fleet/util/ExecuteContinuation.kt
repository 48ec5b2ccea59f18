/*
 * Resumption object for Executor.execute: when resumed, it ignores the result and re-enters
 * execute(0, this); the suppression allows extending internal ContinuationImpl.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package fleet.util

import fleet.util.TimeoutShutdownDSL.Executor
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * The cast matches ContinuationImpl, which takes an untyped completion.
 */
internal class ExecuteContinuation(private val executor: Executor, completion: kotlin.coroutines.Continuation<ExecuteContinuation>?) : ContinuationImpl(completion as kotlin.coroutines.Continuation<Any?>?) {
  override fun invokeSuspend(result: Result<Any?>): Any? {
    return executor.execute(0, this)
  }
}
