/*
 * Supplies FleetDebugManager by looking it up as a service on each call.
 */
package fleet.backend.debug

import com.intellij.openapi.components.service

internal object FleetDebugManagerLookup : () -> FleetDebugManager{
  override fun invoke(): FleetDebugManager = service<FleetDebugManager>()
}
