package fleet.backend.codeinsight

import com.intellij.lang.ExternalAnnotatorsFilter
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.psi.PsiFile

internal class FleetExternalAnnotatorsFilter : ExternalAnnotatorsFilter {
  // An annotator is prohibited unless at least one registered enabler allows it
  override fun isProhibited(annotator: ExternalAnnotator<*, *>, file: PsiFile?): Boolean {
    // With no enablers registered, none() returns true, so every external annotator is prohibited.
    return FleetExternalAnnotatorEnabler.EP_NAME.extensionList.none { enabler ->
      enabler.isAllowed(annotator, file)
    }
  }
}
