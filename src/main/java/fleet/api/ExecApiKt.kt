package fleet.api

import fleet.util.logging.KLoggers

/**
 * Built on first use, then shared across the fleet.api package.
 */
internal val logger by lazy { KLoggers.logger(ExecApi::class) }
