/*
 * Declares a remote API that resolves a target line, given context strings, to a nullable list of
 * locations.
 */
package fleet.protocol.run

import fleet.rpc.FleetApi

interface StacktraceResolverApi: FleetApi {
    suspend fun resolveLocation(context: List<String>, targetLine: String): List<StacktraceResolveLocation>?
}
