// Stands in for the IDE platform: the job that the current blocking code runs for, and running code under an indicator that
// follows a job; a modal progress runs its action in place (a headless backend shows no dialog).
package com.intellij.openapi.progress

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope

object Cancellation {
  private val current = ThreadLocal<Job?>()

  @JvmStatic
  fun currentJob(): Job? = current.get()

  @JvmStatic
  fun <T> withJob(job: Job, action: () -> T): T {
    val previous = current.get()
    current.set(job)
    try {
      return action()
    }
    finally {
      current.set(previous)
    }
  }
}

/** Runs [action] under an indicator that is cancelled with [job]; [sink] takes no progress reports here. */
fun <T> runUnderIndicator(job: Job, sink: Any?, action: () -> T): T {
  val indicator = EmptyProgressIndicator()
  val handle = job.invokeOnCompletion { if (it != null) indicator.cancel() }
  try {
    return ProgressManager.getInstance().runProcess(Computable { action() }, indicator)
  }
  finally {
    handle.dispose()
  }
}

suspend fun <T> withModalProgressIndicator(project: Project, title: String, action: suspend CoroutineScope.() -> T): T = coroutineScope(action)
