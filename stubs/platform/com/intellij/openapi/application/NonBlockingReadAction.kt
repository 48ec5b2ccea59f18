// Stands in for the IDE platform: a read action submitted to an executor; it is dropped when it has expired or its progress was
// cancelled before it runs (the projects are always smart, so waiting for smart mode is nothing).
package com.intellij.openapi.application

import com.intellij.openapi.Disposable
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.function.BooleanSupplier

class NonBlockingReadAction<T>(private val task: Callable<T>) {
  private val expirations = mutableListOf<BooleanSupplier>()

  fun inSmartMode(project: Project): NonBlockingReadAction<T> = expireWhen { project.isDisposed }

  fun wrapProgress(indicator: ProgressIndicator): NonBlockingReadAction<T> = expireWhen { indicator.isCanceled }

  fun expireWhen(condition: BooleanSupplier): NonBlockingReadAction<T> = apply { expirations.add(condition) }

  fun expireWith(parent: Disposable): NonBlockingReadAction<T> = expireWhen { Disposer.isDisposed(parent) }

  fun executeSynchronously(): T {
    if (expirations.any { it.asBoolean }) throw ProcessCanceledException()
    return ApplicationManager.getApplication().runReadAction(Computable { task.call() })
  }

  fun submit(executor: Executor): CompletableFuture<T> {
    val future = CompletableFuture<T>()
    executor.execute {
      try {
        future.complete(executeSynchronously())
      }
      catch (e: ProcessCanceledException) {
        future.cancel(false)
      }
      catch (e: Throwable) {
        future.completeExceptionally(e)
      }
    }
    return future
  }
}
