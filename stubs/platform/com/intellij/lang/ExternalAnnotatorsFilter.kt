// Stands in for the IDE platform: an extension that keeps an external annotator from running on a file.
package com.intellij.lang

import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.psi.PsiFile

interface ExternalAnnotatorsFilter {
  fun isProhibited(annotator: ExternalAnnotator<*, *>, file: PsiFile?): Boolean
}
