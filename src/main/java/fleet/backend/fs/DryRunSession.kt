package fleet.backend.fs

import fleet.backend.DiffCollector
import java.util.concurrent.atomic.AtomicInteger

/**
 * A dry run: file-system writes are recorded in [diffCollector] instead of reaching the disk. Dry runs over the same
 * collector nest; the session ends when the outermost one exits.
 */
class DryRunSession(val diffCollector: DiffCollector) {
  private val depth = AtomicInteger()

  fun enter() {
    depth.incrementAndGet()
  }

  /** True when this was the outermost dry run. */
  fun exit(): Boolean = depth.decrementAndGet() == 0
}
