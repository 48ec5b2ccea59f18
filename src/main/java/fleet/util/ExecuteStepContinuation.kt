/*
 * Resumption object for Executor.executeStep: when resumed, it discards the incoming result and
 * calls executeStep(null, 0, 0, this), passing itself as continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package fleet.util

import fleet.util.TimeoutShutdownDSL.Executor
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Like ExecuteContinuation, extending ContinuationImpl needs the file-level suppression.
 */
internal class ExecuteStepContinuation(private val executor: Executor, completion: kotlin.coroutines.Continuation<ExecuteStepContinuation>?) :
  ContinuationImpl(completion as kotlin.coroutines.Continuation<Any?>?) {
  override fun invokeSuspend(result: Result<Any?>): Any? {
    return executor.executeStep(null, 0, 0, this)
  }
}
