// Stands in for the IDE platform: a language's formatter: it rewrites the white space of ranges of a file's document.
package com.intellij.formatting

import com.intellij.lang.Language
import com.intellij.lang.LanguageExtension
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.psi.codeStyle.CommonCodeStyleSettings

interface FormattingModelBuilder {
  fun reformat(file: PsiFile, document: Document, ranges: List<TextRange>, indentOptions: CommonCodeStyleSettings.IndentOptions)

  companion object {
    private val EP = LanguageExtension<FormattingModelBuilder>("com.intellij.lang.formatter")

    @JvmStatic
    fun forLanguage(language: Language): FormattingModelBuilder? = EP.forLanguage(language)
  }
}
