/*
 * RPC interface for streaming backend exception messages and requesting cache invalidation, which
 * may report a needed restart.
 */
package fleet.api

import fleet.rpc.FleetApi
import kotlinx.coroutines.flow.Flow

interface BackendDiagnosticApi : FleetApi {
  suspend fun subscribeToBackendExceptions(): Flow<String>?

  suspend fun invalidateCaches(): BackendRestartNeeded?
}
