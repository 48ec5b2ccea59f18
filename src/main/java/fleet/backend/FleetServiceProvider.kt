/*
 * Extension contract that, for a backend workspace, returns API classes paired with factories that
 * create their implementations.
 */
package fleet.backend

import fleet.backend.workspace.BackendWorkspace
import fleet.rpc.FleetApi
import kotlin.reflect.KClass

interface FleetServiceProvider {
  fun getServices(workspace: BackendWorkspace): List<Pair<KClass<out FleetApi>, () -> FleetApi>>
}
