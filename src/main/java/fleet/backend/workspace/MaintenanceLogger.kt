/*
 * Supplies the BackendWorkspace logger to the maintenance exception handler.
 */
package fleet.backend.workspace

import fleet.util.logging.KLogger

/** Provide the [BackendWorkspace] logger. */
internal object MaintenanceLogger : () -> KLogger {
  override fun invoke(): KLogger = BackendWorkspace.logger
}
