package fleet.rpc.core

import fleet.rpc.FleetApi

/**
 * A [FleetApi] returned by a call: the provider serves it under [path] until the client disposes it.
 */
interface RemoteObject : FleetApi {
  val path: String

  suspend fun clientDispose()
}
