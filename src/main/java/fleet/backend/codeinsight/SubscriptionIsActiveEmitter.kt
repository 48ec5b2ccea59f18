/*
 * Records a document's subscription-active value only as a debug log line, doing nothing when
 * debug logging is off.
 */
package fleet.backend.codeinsight

import fleet.util.UID

internal class SubscriptionIsActiveEmitter(private val documentId: UID) {
  suspend operator fun invoke(value: Boolean) {
    logger.let { logger ->
      if (logger.isDebugEnabled) {
        logger.debug("Document@$documentId: subscriptionIsActive emit $value")
      }
    }
  }
}
