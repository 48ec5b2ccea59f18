/*
 * Defines a shared coroutine dispatcher backed by a cached thread pool.
 */
package fleet.util.async

import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * The pool adds threads on demand with no upper bound.
 */
val UnlimitedDispatcher: ExecutorCoroutineDispatcher =
  Executors.newCachedThreadPool { r ->
    Thread(r, "UnlimitedWorker")
  }.asCoroutineDispatcher()
