package fleet.backend.codeinsight

import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiFile

/** Lets an external annotator run in the backend, where [FleetExternalAnnotatorsFilter] keeps every other one from running. */
interface FleetExternalAnnotatorEnabler {
  fun isAllowed(annotator: ExternalAnnotator<*, *>, file: PsiFile?): Boolean

  companion object {
    val EP_NAME: ExtensionPointName<FleetExternalAnnotatorEnabler> = ExtensionPointName.create("fleet.backend.externalAnnotatorEnabler")
  }
}
