/*
 * Declares a service producing a proxy of a given FleetApi type, routed to WORKSPACE_ADDRESS
 * unless another route is passed.
 */
package fleet.rpc.client

import fleet.rpc.FleetApi
import fleet.rpc.core.WORKSPACE_ADDRESS
import fleet.util.UID

public interface ApiService {
  @Deprecated("Use services instead")
  public fun <T: FleetApi> proxy(klass: kotlin.reflect.KClass<T>, route: UID = WORKSPACE_ADDRESS): T
}
