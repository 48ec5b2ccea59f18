package fleet.util

import fleet.util.logging.KLogger
import fleet.util.logging.logger
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

class TimeoutShutdownDSL(
  parentNameScope: NameScope,
  name: String,
  parentDebugInfo: DebugInfo?,
  private val timeout: Duration,
) {
  val nameScope: NameScope = parentNameScope.childScope(name)
  val debugInfo: DebugInfo = nameScope.debugInfo(parentDebugInfo, "TimeoutShutdown")
  private val executor = Executor(nameScope, debugInfo, timeout.inWholeMilliseconds)

  companion object {
    val logger: KLogger = logger<TimeoutShutdownDSL>()
  }

  /** A step of [timeoutMs] (capped by the sequence's timeout) that runs [body]. */
  fun shutdown(name: String? = null, timeoutMs: Long = timeout.inWholeMilliseconds, body: suspend () -> Unit) {
    executor(name) { withTimeout(timeoutMs) { body() } }
  }

  fun shutdown(timeoutMs: Long, body: suspend () -> Unit) = shutdown(null, timeoutMs, body)

  /** A step that runs [shutdownSeq]'s own sequence (named by its debugName), within this sequence's timeout. */
  fun shutdown(shutdownSeq: TimedShutdown) = executor.add(Step(null, listOf(Step.Shutdown(shutdownSeq))))

  /** One step that runs every step the [step] block adds at once. */
  fun inParallel(step: TimeoutShutdownDSL.() -> Unit) {
    val parallel = TimeoutShutdownDSL(nameScope, "inParallel", debugInfo, timeout).apply(step)
    executor.add(Step(null, parallel.executor.steps.flatMap { it.runnables }))
  }

  /** A step that cancels [scope] and waits until its job is done. */
  fun shutdownScope(scope: CoroutineScope) = shutdown { scope.coroutineContext.job.cancelAndJoin() }

  /**
   * Runs the steps one after another; throws [TimeoutShutdownException] once the whole sequence
   * outlasts its timeout.
   */
  internal suspend fun run() {
    val timeoutMs = timeout.inWholeMilliseconds
    logger.info(shutdownStartMessage(executor, timeoutMs))
    val startMs = System.currentTimeMillis()
    withTimeoutOrNull(timeout) {
      coroutineScope { executor.run(TimeoutShutdownScope(nameScope.debugIndent, nameScope, this)) }
    } ?: throw TimeoutShutdownException("${executor.debugName} did not shut down within ${timeoutMs}ms")
    logger.info(shutdownDoneMessage(executor, startMs, timeoutMs))
  }

  inner class TimeoutShutdownScope(
    private val debugIndent: Int,
    childScope: NameScope,
    parentScope: CoroutineScope,
  ): CoroutineScope by parentScope {
    /**
     * Replaces the delegated context so this scope's coroutines carry the debug indent and name.
     */
    override val coroutineContext: CoroutineContext = parentScope.coroutineContext + DebugIndentElement(debugIndent, childScope.name)
  }

  inner class Executor(
    childScope: NameScope,
    private val parentDebugInfo: DebugInfo,
    private val timeout: Long
  ) {
    private val stepList = mutableListOf<Step>()
    private var sealed: Boolean = false
    val debugName: String = childScope.name
    internal val steps: List<Step> get() = stepList

    internal fun add(step: Step) {
      check(!sealed)
      stepList += step
    }

    /**
     * Unnamed steps fall back to their index.
     */
    fun stepName(step: Step, index: Int) : String =
      parentDebugInfo.localChildName(step.userSpecifiedName ?: index.toString())

    val debugIndent = nameScope.debugIndent

    fun describeStep(step: Step, index: Int) : String = buildString {
      append("step '${step.userSpecifiedName}'")
      append(" #")
      append(index)
      append(" in ")
      appendLine(parentDebugInfo)
    }

    operator fun invoke(optionalStepName: String? = null, runnable: suspend () -> Unit) {
      // Steps may only be added before run is called.
      check(!sealed)
      stepList += Step(
        userSpecifiedName = optionalStepName,
        runnables = listOf<suspend (Long) -> Unit>({ stepTimeout -> withTimeout(stepTimeout) { runnable() } })
      )
    }

    fun parallel(optionalStepName: String? = null, vararg runnables: suspend () -> Unit) {
      check(!sealed)
      stepList += Step(
        userSpecifiedName = optionalStepName,
        runnables = runnables.map<suspend () -> Unit, suspend (Long) -> Unit> { prunnable ->
          { stepTimeout -> withTimeout(stepTimeout) { prunnable.invoke() } }
        }
      )
    }

    internal suspend fun run(scope: CoroutineScope) {
      // Sealing before iterating makes any later invoke or parallel call fail its check instead of
      // changing stepList while it is being walked.
      sealed = true
      stepList.forEachIndexed { index, step ->
        logger.debug(stepMessage(this, index, step, timeout))
        executeStep(scope, step, index, timeout)
      }
    }

    // Launches every part of the step in parallel; failures of a part are logged, cancellation is propagated.
    private suspend fun executeStep(scope: CoroutineScope, step: Step, stepIndex: Int, timeout: Long) {
      val job = scope.launch {
        executeStepJob(step, this@Executor, stepIndex, timeout)
      }
      // Joining here keeps steps strictly sequential: a step starts only after every part of the
      // previous one has finished. Each part gets the full timeout; the sequence as a whole stays
      // within it too (see TimeoutShutdownDSL.run).
      ExecuteStepJoin(job)()
    }
  }

  data class Step(
    val userSpecifiedName: String?,
    val runnables: Iterable<suspend (Long) -> Unit>
  ) {
    /** The part of a step that runs another [TimedShutdown] in its own context. */
    class Shutdown(val shutdownSeq: TimedShutdown) : suspend (Long) -> Unit {
      override suspend fun invoke(timeout: Long) = withContext(shutdownSeq.shutdownContext) { shutdownRunnable(this@Shutdown, timeout) }
    }
  }
}

// One child per part of the step, named after the step.
internal fun CoroutineScope.executeStepBody(step: TimeoutShutdownDSL.Step, executor: TimeoutShutdownDSL.Executor, stepIndex: Int, timeout: Long) {
  with(executor) {
    step.runnables.map { stepPart ->
      launch(DebugIndentElement(debugIndent + 2, stepName(step, stepIndex))) {
        try {
          stepPart(timeout)
        } catch (ce: CancellationException) {
          throw ce
        } catch (e: Throwable) {
          TimeoutShutdownDSL.logger.error(e) { "Exception during ${describeStep(step, stepIndex)}" }
        }
      }
    }
  }
}

class TimeoutShutdownException(override val message: String) : Exception()
