// Stands in for the IDE platform: read actions under the application's lock.
package com.intellij.openapi.application

import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.ThrowableComputable
import java.util.concurrent.Callable

object ReadAction {
  @JvmStatic
  fun <T, E : Throwable> compute(action: ThrowableComputable<T, E>): T =
    ApplicationManager.getApplication().runReadAction(Computable { action.compute() })

  @JvmStatic
  fun run(action: Runnable) = ApplicationManager.getApplication().runReadAction(action)

  @JvmStatic
  fun <T> nonBlocking(task: Callable<T>): NonBlockingReadAction<T> = NonBlockingReadAction(task)
}
