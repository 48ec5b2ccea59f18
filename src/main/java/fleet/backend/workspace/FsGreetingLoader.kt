/*
 * Fetches a filesystem greeting and the user home path through an FsApi proxy on the given route,
 * returning both as a pair.
 */
package fleet.backend.workspace

import fleet.api.FsApi
import fleet.api.FsdGreeting
import fleet.api.ProtocolPath
import fleet.rpc.client.FleetClient
import fleet.util.UID

internal suspend fun loadGreeting(client: FleetClient, route: UID): Pair<FsdGreeting, ProtocolPath> {
  val api = client.api.proxy(FsApi::class, route)
  val greeting = api.getGreeting()
  // Runs only after getGreeting returns, so an exception there skips this call.
  val home = api.userHome()
  return greeting to home
}
