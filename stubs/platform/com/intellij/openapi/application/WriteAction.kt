// Stands in for the IDE platform: write actions under the application's lock; the ...AndWait forms run them on the dispatch thread.
package com.intellij.openapi.application

import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.ThrowableComputable

object WriteAction {
  @JvmStatic
  fun <T, E : Throwable> compute(action: ThrowableComputable<T, E>): T =
    ApplicationManager.getApplication().runWriteAction(Computable { action.compute() })

  @JvmStatic
  fun run(action: Runnable) = ApplicationManager.getApplication().runWriteAction(action)

  @JvmStatic
  fun <T, E : Throwable> computeAndWait(action: ThrowableComputable<T, E>): T {
    var result: Result<T>? = null
    ApplicationManager.getApplication().invokeAndWait { result = runCatching { compute(action) } }
    return result!!.getOrThrow()
  }

  @JvmStatic
  fun runAndWait(action: Runnable) = computeAndWait<Unit, Throwable> { action.run() }
}
