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
