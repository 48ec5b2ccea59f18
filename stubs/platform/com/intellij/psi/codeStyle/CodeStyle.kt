// Stands in for the IDE platform: code style: the indent options of a file (from its providers, else four spaces), and the
// code style manager that reformats ranges of a file with its language's formatter.
package com.intellij.psi.codeStyle

import com.intellij.formatting.FormattingModelBuilder
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile

class CodeStyleSettings

open class CommonCodeStyleSettings {
  class IndentOptions {
    @JvmField
    var INDENT_SIZE = 4

    @JvmField
    var TAB_SIZE = 4

    @JvmField
    var USE_TAB_CHARACTER = false
  }
}

abstract class FileIndentOptionsProvider {
  abstract fun getIndentOptions(settings: CodeStyleSettings, file: PsiFile): CommonCodeStyleSettings.IndentOptions?

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<FileIndentOptionsProvider> = ExtensionPointName.create("com.intellij.fileIndentOptionsProvider")

    /** The options of the first provider that has some for [file], else the default ones. */
    @JvmStatic
    fun indentOptionsOf(file: PsiFile): CommonCodeStyleSettings.IndentOptions =
      EP_NAME.extensionList.firstNotNullOfOrNull { it.getIndentOptions(CodeStyleSettings(), file) } ?: CommonCodeStyleSettings.IndentOptions()
  }
}

class CodeStyleManager(private val project: Project) {
  /** Reformats [ranges] of [file] with its language's formatter; a language without one is left as it is. */
  fun reformatText(file: PsiFile, ranges: Collection<TextRange>) {
    val builder = FormattingModelBuilder.forLanguage(file.language) ?: return
    val document = PsiDocumentManager.getInstance(project).getDocument(file) ?: return
    builder.reformat(file, document, ranges.toList(), FileIndentOptionsProvider.indentOptionsOf(file))
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): CodeStyleManager = project.getService(CodeStyleManager::class.java)
  }
}
