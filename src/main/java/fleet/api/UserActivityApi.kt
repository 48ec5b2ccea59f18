/*
 * Declares a suspending call that reports activity for a given user.
 */
package fleet.api

import fleet.rpc.FleetApi

interface UserActivityApi : FleetApi {

	suspend fun reportUserActivity(userId : UserId) : Unit
}
