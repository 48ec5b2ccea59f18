package fleet.backend.fs

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

/**
 * Lazy, so the logger is only created on first use, not at file load.
 */
private val log: KLogger by lazy { KLoggers.logger { "fleet.backend.fs.FSUtil" } }
