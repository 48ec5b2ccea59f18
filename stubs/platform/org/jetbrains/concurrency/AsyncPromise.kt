// Stands in for the IDE platform: a promise that is set once, with a result or an error.
package org.jetbrains.concurrency

import java.util.concurrent.CompletableFuture

class AsyncPromise<T> {
  private val future = CompletableFuture<T>()

  fun setResult(result: T) {
    future.complete(result)
  }

  fun setError(error: Throwable) {
    future.completeExceptionally(error)
  }
}
