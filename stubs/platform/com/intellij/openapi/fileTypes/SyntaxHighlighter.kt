// Stands in for the IDE platform: a language's syntax highlighter (registered at com.intellij.lang.syntaxHighlighter for its
// language): the text attributes of each token type of its lexer.
package com.intellij.openapi.fileTypes

import com.intellij.lang.Language
import com.intellij.lang.LanguageExtensionPoint
import com.intellij.lexer.Lexer
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.tree.IElementType

interface SyntaxHighlighter {
  fun getHighlightingLexer(): Lexer

  fun getTokenHighlights(tokenType: IElementType): Array<TextAttributesKey>

  companion object {
    private val EP_NAME = ExtensionPointName.create<LanguageExtensionPoint<SyntaxHighlighter>>("com.intellij.lang.syntaxHighlighter")

    @JvmStatic
    fun forLanguage(language: Language): SyntaxHighlighter? = EP_NAME.extensionList.firstOrNull { it.language == language.id }?.getInstance()
  }
}
