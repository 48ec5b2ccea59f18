package fleet.util

import fleet.util.logging.KLogger
import fleet.util.logging.logger
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class TimeoutShutdownDSL(
  parentNameScope: NameScope,
  name: String,
  parentDebugInfo: DebugInfo?,
  timeout: Duration,
) {
  val nameScope: NameScope = parentNameScope.childScope(name)
  val debugInfo: DebugInfo = nameScope.debugInfo(parentDebugInfo, "TimeoutShutdown")
  private val executor = Executor(nameScope, debugInfo, timeout.inWholeMilliseconds)

  companion object {
    val logger: KLogger = logger<TimeoutShutdownDSL>()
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
        executeStep(scope, step, index, timeout)
      }
    }

    // Launches every part of the step in parallel; failures of a part are logged, cancellation is propagated.
    private suspend fun executeStep(scope: CoroutineScope, step: Step, stepIndex: Int, timeout: Long) {
      val job = scope.launch {
        coroutineScope<Unit> {
          step.runnables.map { stepPart ->
            launch(DebugIndentElement(debugIndent + 2, stepName(step, stepIndex))) {
              try {
                stepPart(timeout)
              } catch (ce: CancellationException) {
                throw ce
              } catch (e: Throwable) {
                logger.error(e) { "Exception during ${describeStep(step, stepIndex)}" }
              }
            }
          }
        }
      }
      // Joining here keeps steps strictly sequential: a step starts only after every part of the
      // previous one has finished. Each part gets the full timeout, so three steps at 5000 ms may
      // take up to 15000 ms.
      job.join()
    }
  }

  data class Step(
    val userSpecifiedName: String?,
    val runnables: Iterable<suspend (Long) -> Unit>
  )
}

class TimeoutShutdownException(override val message: String) : Exception()
