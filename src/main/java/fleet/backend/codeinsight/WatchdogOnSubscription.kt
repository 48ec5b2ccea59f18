package fleet.backend.codeinsight

import fleet.backend.workspace.FleetConnection
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope

/**
 * Waits until the document is closed, then drops its [DocumentStatus] from the working set,
 * closes its publisher and cancels its highlighting job.
 */
internal suspend fun BackendDaemonApi.watchdogOnSubscription(scope: CoroutineScope, connection: FleetConnection, status: DocumentStatus, documentId: UID) {
  // Suspends until the document closes; the cleanup below runs only once that has happened.
  status.documentClosed.await()
  logger.trace {
    "Document@${documentId}: *** document is removed, dropping subscription"
  }
  workingSet.remove(documentId)
  status.pub.close()
  status.highlightingJob.cancel()
}
