/*
 * Handles the end of the media types flow: it logs the completion cause at debug level, then
 * disposes the given disposable whether or not an error occurred.
 */
package fleet.backend

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import fleet.api.workspace.document.MediaType
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<List<MediaType>>.onMediaTypesFlowCompleted(e: Throwable?, disposable: Disposable) {
  val logger = FleetBackend.logger
  if (logger.isDebugEnabled) {
    logger.debug("Available media types flow completed: $e")
  }
  Disposer.dispose(disposable)
}
