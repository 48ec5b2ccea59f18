// Stands in for the IDE platform: a language's parser definition (registered at com.intellij.lang.parserDefinition for its
// language): its lexer, parser, root type, white space and comment tokens, and its PSI elements.
package com.intellij.lang

import com.intellij.lexer.Lexer
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.tree.IFileElementType
import com.intellij.psi.tree.TokenSet

interface ParserDefinition {
  fun createLexer(project: Project?): Lexer
  fun createParser(project: Project?): PsiParser
  val fileNodeType: IFileElementType
  val whitespaceTokens: TokenSet
  val commentTokens: TokenSet
  val stringLiteralElements: TokenSet

  /** The PSI element of a node. */
  fun createElement(node: ASTNode): PsiElement

  companion object {
    private val EP_NAME = ExtensionPointName.create<LanguageExtensionPoint<ParserDefinition>>("com.intellij.lang.parserDefinition")

    @JvmStatic
    fun forLanguage(language: Language): ParserDefinition? =
      EP_NAME.extensionList.firstOrNull { it.language == language.id }?.getInstance()
  }
}

/** Parses the builder's tokens: it marks the nodes and completes them. */
fun interface PsiParser {
  fun parse(builder: PsiBuilder)
}
