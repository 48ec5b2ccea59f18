/*
 * Finishes one completion run after initialization. A stale context makes it return false and
 * leaves the deferred response untouched. Otherwise it registers a session under a fresh random ID
 * and completes the deferred with that ID, a source position and a chunked item flow. No items are
 * computed until that flow is collected.
 */
package fleet.backend.codeinsight

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionProcessEx
import com.intellij.openapi.project.Project
import fleet.api.SourcePosition
import fleet.backend.workspace.DocumentInfo
import fleet.protocol.code.completion.CompletionItemChunk
import fleet.protocol.code.completion.CompletionResponse
import fleet.util.UID
import fleet.util.async.chunked
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

internal class CompletionPerformed(
  private val context: BackendCompletionApi.InitializationContext,
  private val api: BackendCompletionApi,
  private val docInfo: DocumentInfo,
  private val responseDeferred: CompletableDeferred<CompletionResponse>,
  private val project: Project): () -> Boolean {
  override fun invoke(): Boolean {
    // Returning false here leaves responseDeferred incomplete.
    if (!context.isUpToDate()) {
      BackendCompletionApi.logger.trace("write action was performed after completion initialization. restarting")
      return false
    }
    // The same ID keys the entry in api.sessions and is sent in the response, linking the two.
    val completionID = UID.random()

    // Empty at first; the session keeps this same map object, so entries added later show up
    // through it.
    val handlers = HashMap<CompletionContributor, CompletionContributorDTO>()
    BackendCompletionApi.logger.trace("starting completion [$completionID]")

    // The session is stored under the new ID before the response is sent, and the flow below
    // fills its elements.
    val session = BackendCompletionApi.CompletionSession(context.file.virtualFile,
                                                                        context.process as CompletionProcessEx,
                                                                        context.offsetMap,
                                                                        handlers)
    api.sessions[completionID] = session

    // channelFlow is cold, so completionFlow runs only once the response's item flow is
    // collected, not here.
    val itemChunkFlow: Flow<CompletionItemChunk> = channelFlow {
      completionFlow(completionID, api, project, context, session.elements)
    }.chunked(::CompletionItemChunk)
    BackendCompletionApi.logger.trace("CompletionResponse returned")

    // The position uses the context's replacement offset, not the caret offset.
    val position = SourcePosition(api.documentDescriptor(docInfo.id), context.replacementOffset)

    responseDeferred.complete(
        CompletionResponse(completionID, position, itemChunkFlow)
    )
    // True signals that the session was registered and the response was completed.
    return true
  }
}
