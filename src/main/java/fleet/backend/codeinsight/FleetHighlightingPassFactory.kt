package fleet.backend.codeinsight

import com.intellij.codeHighlighting.TextEditorHighlightingPass
import com.intellij.openapi.editor.Document
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiFile

/**
 * Extension point for factories that create a highlighting pass for a file and its document.
 */
internal interface FleetHighlightingPassFactory {
  /**
   * A factory returns null to contribute no pass for this file and document.
   */
  fun createHighlightingPass(file: PsiFile, document: Document): TextEditorHighlightingPass?

  companion object {
    // Factories are looked up under this qualified name.
    val EP_NAME: ExtensionPointName<FleetHighlightingPassFactory> = ExtensionPointName.create(
      "fleet.backend.highlightingPassFactory")
  }
}
