package fleet.util.lifetimes

/**
 * Execute code using [afterTermination].
 *
 * Execution of some code might only be possible if another's object lifetime is in an appropriate state
 */


class LifetimeContext internal constructor(private val lifetime: Lifetime) {
  /**
   * inContext creates this only while the lifetime is not terminated.
   */
  fun afterTermination(action: () -> Unit) {
    lifetime.add(action)
  }
}
