/*
 * Answers parameter-info requests by running the IDE's parameter-info handlers against mock
 * contexts instead of a live editor. Both public entry points call resolveParameterInfo, which
 * opens editors for the origin and current positions and commits pending documents. Inside a smart
 * read action, each handler shows info at the origin offset and then updates it at the current
 * offset. The first handler whose update lands on the owner recorded during the show step supplies
 * one result per candidate object.
 */
package fleet.backend.codeinsight

import com.intellij.codeInsight.hint.ShowParameterInfoHandler
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiUtilCore
import andel.text.TextRange
import fleet.api.SourcePosition
import fleet.backend.FleetEditor
import fleet.backend.smartReadActionNoWaiting
import fleet.backend.workspace.BackendWorkspace
import fleet.backend.workspace.WorkspaceAwareApi
import fleet.backend.writeAction
import fleet.protocol.code.parameterInfo.ParameterInfoApi
import fleet.protocol.code.parameterInfo.ParameterInfoResult

class BackendParameterInfoApi(ws: BackendWorkspace) : WorkspaceAwareApi(ws), ParameterInfoApi {

  /**
   * The same position serves as both origin and current, so the show and update steps run at one
   * offset.
   */
  override suspend fun getParameterInfo(position: SourcePosition): List<ParameterInfoResult> =
    resolveParameterInfo(position, position)

  override suspend fun getUpdatedParameterInfo(position: SourcePosition, previousPosition: SourcePosition): List<ParameterInfoResult> =
    resolveParameterInfo(position, previousPosition)

  private suspend fun resolveParameterInfo(currentPosition: SourcePosition, originPosition: SourcePosition): List<ParameterInfoResult> {
    val (originPositionFleetDocument, originPositionProject) = ws.findDocument(originPosition.documentIdOrFail())
    val (currentPositionFleetDocument, _) = ws.findDocument(currentPosition.documentIdOrFail())
    // Only the origin document's project is used; without it there is nothing to look up PSI or
    // handlers in, so the result is empty.
    val project = originPositionProject ?: return emptyList()
    val fleetEditor1 = FleetEditor.create(project, originPositionFleetDocument)
    val fleetEditor2 = FleetEditor.create(project, currentPositionFleetDocument)

    // Commit pending document changes before looking up PSI files
    writeAction {
      PsiDocumentManager.getInstance(project).commitAllDocuments()
    }

    return smartReadActionNoWaiting(project) {
      originPosition.validate()
      currentPosition.validate()
      val psiFile1 = PsiDocumentManager.getInstance(project).getPsiFile(fleetEditor2.document) ?: return@smartReadActionNoWaiting emptyList()
      val psiFile2 = PsiDocumentManager.getInstance(project).getPsiFile(fleetEditor1.document) ?: return@smartReadActionNoWaiting emptyList()

      val firstOffset = originPosition.offset.toInt()
      val secondOffset = currentPosition.offset.toInt()

      val fileLength = psiFile2.textLength

      if (fileLength == 0) return@smartReadActionNoWaiting emptyList()

      // At the end of the file there is no character at the offset, so the language is read one
      // position back: a 120-character file with the offset at 120 uses 119. The empty-file check
      // above keeps this from reaching -1.
      val handlers = ShowParameterInfoHandler.getHandlers(project, PsiUtilCore.getLanguageAtOffset(psiFile2, if (firstOffset != fileLength) firstOffset else firstOffset - 1), psiFile2.viewProvider.baseLanguage)

      val context = MockCreateParameterInfoContext(fleetEditor1, psiFile2, firstOffset)

      // Handlers are tried in order; one that finds no element, or whose update resolves to a
      // different owner, is skipped.
      for (handler in handlers) {
        val element = handler.findElementForParameterInfo(context)
        if (element !is PsiElement) continue
        handler.showParameterInfo(element, context)

        val context2 = MockUpdateParameterInfoContext(fleetEditor2, psiFile1, secondOffset, context)

        val foundElement = handler.findElementForUpdatingParameterInfo(context2)
        if (foundElement !is PsiElement) continue
        // Only an update that resolves to the same owner recorded by the show step on the first
        // context is accepted.
        if (foundElement != context2.parameterOwner) {
          continue
        }

        handler.updateParameterInfo(foundElement, context2)
        // Each candidate object gets its own UI mock, and its text, highlight range and enabled
        // flag form one result; the object equal to the highlighted parameter is flagged.
        return@smartReadActionNoWaiting context2.objectsToView.mapIndexed { objectIndex, value ->
          val uiContext = context2.createUIContextMockForParameter(objectIndex)
          handler.updateUI(value, uiContext)

          ParameterInfoResult(uiContext.text ?: "<PARAMETER INFO FAILED>",
                              TextRange(uiContext.highlightStart.toLong(), uiContext.highlightEnd.toLong()),
                              context2.isUIComponentEnabled(objectIndex),
                              value == context2.getHighlightedParameter())
        }.toList()
      }
      // Reached when no handler produced a matching update.
      return@smartReadActionNoWaiting listOf()
    }
  }
}
