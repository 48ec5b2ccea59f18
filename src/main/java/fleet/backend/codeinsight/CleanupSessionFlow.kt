/*
 * Ends a completion session on the API by passing only its id to cleanup.
 */
package fleet.backend.codeinsight

import fleet.backend.workspace.FleetConnection
import fleet.util.UID

import kotlinx.coroutines.CoroutineScope

private suspend fun BackendCompletionApi.cleanupSession(sessionId: UID, scope: CoroutineScope, connection: FleetConnection) {
  cleanup(sessionId)
}
