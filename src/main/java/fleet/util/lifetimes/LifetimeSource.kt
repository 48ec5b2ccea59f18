package fleet.util.lifetimes

import fleet.util.logging.KLoggers

/**
 * Logger shared by the lifetimes package.
 */
internal val log = KLoggers.logger { "lifetimes" }

/**
 * Implementation detail
 */
interface Lifetimed {
  fun asLifetime(): Lifetime
}

/**
 * A lifetime that ends when [terminate] is called: its actions then run once, the latest added first.
 */
class LifetimeSource : Lifetime {
  private val actions = ArrayList<() -> Unit>()

  @Volatile
  override var isTerminated: Boolean = false
    private set

  override fun asLifetime(): Lifetime = this

  /**
   * On a terminated lifetime the action runs at once.
   */
  override fun add(action: () -> Unit) {
    if (!tryAdd(action)) action()
  }

  override fun addIfAlive(action: () -> Unit) {
    tryAdd(action)
  }

  private fun tryAdd(action: () -> Unit): Boolean = synchronized(actions) {
    if (!isTerminated) actions.add(action)
    !isTerminated
  }

  override fun remove(action: () -> Unit) {
    synchronized(actions) { actions.remove(action) }
  }

  fun terminate() {
    val toRun = synchronized(actions) {
      if (isTerminated) return
      isTerminated = true
      actions.reversed().also { actions.clear() }
    }
    for (action in toRun) {
      try {
        action()
      }
      catch (e: Throwable) {
        log.error(e, "Lifetime termination action failed")
      }
    }
  }
}

/**
 * The lifetime that never ends: it keeps no actions.
 */
internal class EternalLifetimeImpl : Lifetime {
  override val isTerminated: Boolean get() = false
  override fun asLifetime(): Lifetime = this
  override fun add(action: () -> Unit) {}
  override fun addIfAlive(action: () -> Unit) {}
  override fun remove(action: () -> Unit) {}
}
