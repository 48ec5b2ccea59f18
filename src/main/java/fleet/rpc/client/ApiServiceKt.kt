@file:JvmName("ApiServiceKt")

package fleet.rpc.client

import fleet.rpc.FleetApi
import fleet.rpc.core.WORKSPACE_ADDRESS
import fleet.util.UID

/**
 * Reified variant of [ApiService.proxy].
 *
 * @param route the address the proxy talks to.
 * @return a proxy of [T].
 */
@Deprecated(message = "Use services instead")
public inline fun <reified T: FleetApi> ApiService.proxy(route: UID = WORKSPACE_ADDRESS): T = proxy(T::class, route)
