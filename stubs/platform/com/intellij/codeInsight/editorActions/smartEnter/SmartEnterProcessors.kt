// Stands in for the IDE platform: "complete statement": the processors that a language registers
// (com.intellij.lang.smartEnterProcessor) to finish the statement at the caret.
package com.intellij.codeInsight.editorActions.smartEnter

import com.intellij.lang.Language
import com.intellij.lang.LanguageExtensionPoint
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

interface SmartEnterProcessor {
  /** Whether it finished the statement at the editor's caret. */
  fun process(project: Project, editor: Editor, psiFile: PsiFile): Boolean
}

class SmartEnterProcessors private constructor() {
  private val ep = ExtensionPointName.create<LanguageExtensionPoint<SmartEnterProcessor>>("com.intellij.lang.smartEnterProcessor")

  fun allForLanguage(language: Language): List<SmartEnterProcessor> =
    ep.extensionList.filter { it.language == language.id }.map { it.getInstance() }

  companion object {
    @JvmField
    val INSTANCE = SmartEnterProcessors()
  }
}
