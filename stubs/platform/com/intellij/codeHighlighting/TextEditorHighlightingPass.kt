// Stands in for the IDE platform: a highlighting pass over a document: it collects its information, then applies it.
package com.intellij.codeHighlighting

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project

abstract class TextEditorHighlightingPass(val project: Project, val document: Document?) {
  abstract fun doCollectInformation()

  open fun doApplyInformationToEditor() {}
}
