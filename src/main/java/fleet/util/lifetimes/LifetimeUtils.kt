/*
 * Builds derived lifetimes and scopes work to them. nested and intersectLifetimes hook the new
 * source's terminate onto each parent, then add an action on the source that removes that hook, so
 * a child that ends first leaves nothing behind. The using helpers terminate their source in
 * finally, so its actions run even when the block throws.
 */
package fleet.util.lifetimes

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

fun Lifetime.inContext(handler: LifetimeContext.() -> Unit) {
  when {
    isTerminated -> {}
    else -> {
      handler(LifetimeContext(this))
    }
  }
}

/**
 * Returns whether a lifetime is an eternal lifetime.
 *
 * Eternal lifetimes will never be terminated.
 *
 * @see Lifetime.Eternal
 */
fun Lifetime.isEternal(): Boolean = this === Lifetime.Eternal

fun Lifetime.nested(): LifetimeSource = createNested(this)

private fun createNested(lifetime: Lifetime): LifetimeSource {
  val source = LifetimeSource()
  // Eternal never ends, so the source ends only through its own terminate.
  if (lifetime.isEternal()) return source
  val callback: () -> Unit = source::terminate
  // Detach the callback from the parent once the nested source terminates
  lifetime.add(callback)
  source.add { lifetime.remove(callback) }
  return source
}

fun Lifetime.intersect(other: Lifetime): LifetimeSource {
  return intersectLifetimes(this, other)
}

/**
 * Ends when either parent ends; if one is already terminated, add runs terminate at once and the
 * result comes back terminated.
 */
fun intersectLifetimes(aLifetime: Lifetime, bLifetime: Lifetime): LifetimeSource {
  val source = LifetimeSource()

  val callback: () -> Unit = source::terminate
  // Detach the callback from both parents once the intersection terminates
  aLifetime.add(callback)
  bLifetime.add(callback)
  source.add {
    aLifetime.remove(callback)
    bLifetime.remove(callback)
  }
  return source
}

/**
 * If already terminated, add resumes immediately; cancellation removes the callback.
 */
suspend fun Lifetime.await() {
  suspendCancellableCoroutine { continuation ->
    val callback: () -> Unit = { continuation.resume(Unit) }
    add(callback)
    continuation.invokeOnCancellation { remove(callback) }
  }
}

inline fun <T> using(action: (Lifetime) -> T): T {
  val source = LifetimeSource()
  return try {
    action(source)
  }
  finally {
    source.terminate()
  }
}

inline fun <T> Lifetime.using(action: (Lifetime) -> T): T {
  val source = nested()
  return try {
    action(source)
  }
  finally {
    source.terminate()
  }
}

/**
 * Hands out the source so the block may terminate early; the second terminate in finally then
 * returns at once.
 */
inline fun <T> Lifetime.usingSource(action: (LifetimeSource) -> T): T {
  val source = nested()
  return try {
    action(source)
  }
  finally {
    source.terminate()
  }
}
