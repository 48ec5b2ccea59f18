// Stands in for the IDE platform: a value that becomes known later (a result or an error), over a CompletableFuture.
package org.jetbrains.concurrency

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

interface Promise<T> {
  /** The promise of [done]'s promise, started with this one's result. */
  fun <R> thenAsync(done: (T) -> Promise<R>): Promise<R>

  /** The result, waiting at most [timeout]; an error is thrown, and null is given when the time is up. */
  fun blockingGet(timeout: Int, timeUnit: TimeUnit = TimeUnit.MILLISECONDS): T?
}

open class AsyncPromise<T> : Promise<T> {
  internal val future = CompletableFuture<T>()

  fun setResult(result: T) {
    future.complete(result)
  }

  fun setError(error: String) {
    future.completeExceptionally(RuntimeException(error))
  }

  override fun <R> thenAsync(done: (T) -> Promise<R>): Promise<R> {
    val promise = AsyncPromise<R>()
    future.whenComplete { result, error ->
      if (error != null) promise.future.completeExceptionally(error)
      else (done(result) as AsyncPromise<R>).future.whenComplete { r, e -> if (e != null) promise.future.completeExceptionally(e) else promise.setResult(r) }
    }
    return promise
  }

  override fun blockingGet(timeout: Int, timeUnit: TimeUnit): T? =
    try {
      future.get(timeout.toLong(), timeUnit)
    }
    catch (e: java.util.concurrent.TimeoutException) {
      null
    }
    catch (e: java.util.concurrent.ExecutionException) {
      throw e.cause ?: e
    }

  fun setError(error: Throwable) {
    future.completeExceptionally(error)
  }
}

object Promises {
  @JvmStatic
  fun <T> resolvedPromise(result: T): Promise<T> = org.jetbrains.concurrency.resolvedPromise(result)
}

fun <T> resolvedPromise(result: T): Promise<T> = AsyncPromise<T>().apply { setResult(result) }

fun <T> rejectedPromise(error: String): Promise<T> = AsyncPromise<T>().apply { setError(error) }
