// Stands in for the IDE platform: running blocking code of a coroutine under a progress indicator that is cancelled when
// the coroutine's job is.
package com.intellij.openapi.progress

import com.intellij.openapi.util.Computable
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.job

suspend fun <T> runUnderIndicator(action: () -> T): T {
  val indicator = EmptyProgressIndicator()
  val handle = coroutineContext.job.invokeOnCompletion { if (it != null) indicator.cancel() }
  try {
    return ProgressManager.getInstance().runProcess(Computable { action() }, indicator)
  }
  finally {
    handle.dispose()
  }
}
