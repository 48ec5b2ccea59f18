package fleet.util

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.withContext

/**
 * Something that shuts down by a [TimeoutShutdownDSL] sequence, run in [shutdownContext].
 */
interface TimedShutdown {
  val debugName: String
  val shutdownSequence: TimeoutShutdownDSL.() -> Unit
  val shutdownContext: CoroutineContext
}

suspend fun TimedShutdown.shutdown(timeoutMs: Long) {
  withContext(shutdownContext) {
    shutdownWithTimeout(debugName, timeoutMs, shutdownSequence)
  }
}

/**
 * Builds the sequence with [body] and runs its steps one after another, all within [timeoutMs].
 * Run inside a step of another sequence, its names nest under that step's.
 */
suspend fun shutdownWithTimeout(debugName: String, timeoutMs: Long, body: TimeoutShutdownDSL.() -> Unit) {
  val parentNameScope = coroutineContext[DebugIndentElement]?.let { NameScope(it.name, it.indent) } ?: NameScope.root
  TimeoutShutdownDSL(parentNameScope, debugName, null, timeoutMs.milliseconds).apply(body).run()
}

/** A `/`-separated name path and the debug indent of its level. */
class NameScope(val name: String, val debugIndent: Int) {
  fun childScope(childName: String): NameScope =
    NameScope(if (name.isEmpty()) childName else "$name/$childName", debugIndent + 2)

  fun debugInfo(parent: DebugInfo?, kind: String): DebugInfo = DebugInfo(name, kind, parent)

  companion object {
    val root: NameScope = NameScope("", 0)
  }
}

class DebugInfo(val name: String, val kind: String, val parent: DebugInfo?) {
  fun localChildName(childName: String): String = "$name/$childName"

  override fun toString(): String = "$kind '$name'" + (parent?.let { " in $it" } ?: "")
}

/** The indent and name path of the shutdown step that a coroutine runs. */
class DebugIndentElement(val indent: Int, val name: String) : AbstractCoroutineContextElement(DebugIndentElement) {
  companion object Key : CoroutineContext.Key<DebugIndentElement>
}
