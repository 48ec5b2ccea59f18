package fleet.backend.codeinsight

import fleet.protocol.code.daemon.DaemonStatus
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Counts one more subscriber of the document's daemon status when a subscription starts.
 */
internal suspend fun FlowCollector<DaemonStatus>.countSubscriber(
  documentStatus: DocumentStatus,
): Unit = documentStatus.subscriberCount.update { it + 1 }
