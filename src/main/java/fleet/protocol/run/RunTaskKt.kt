/*
 * Extension helpers return modified copies of a RunTask, leaving the original unchanged, or walk
 * its dependency tree so that dependencies come before dependents.
 */
@file:JvmName("RunTaskKt")

package fleet.protocol.run

import kotlin.sequences.Sequence
import kotlin.sequences.sequence

fun RunTask.withMeta(key: String, value: String): RunTask = copy(meta = this.meta + (key to value))

/**
 * Entries in the argument overwrite existing keys with the same name.
 */
fun RunTask.withMeta(meta: Map<String, String>): RunTask {
  val newMeta = HashMap(this.meta)
  newMeta.putAll(meta)
  return copy(meta = newMeta)
}

/**
 * A dependency shared by two branches is yielded once per path: for A->B, A->C, B->D, C->D the
 * order is D, B, D, C, A.
 */
fun RunTask.traverseDependencies(): Sequence<RunTask> = sequence {
  dependencies.forEach {
    yieldAll(it.traverseDependencies())
  }
  yield(this@traverseDependencies)
}
