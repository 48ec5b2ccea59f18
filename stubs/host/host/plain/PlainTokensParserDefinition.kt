// Stands in for a language plugin of the host: the parser definition of the stand-in language: a file is a sequence of tokens
// and blocks; a block is a left brace, the tokens and blocks up to its right brace, and that brace (when there is one).
package host.plain

import com.intellij.extapi.psi.ASTWrapperPsiElement
import com.intellij.lang.ASTNode
import com.intellij.lang.ParserDefinition
import com.intellij.lang.PsiBuilder
import com.intellij.lang.PsiParser
import com.intellij.lexer.Lexer
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.tree.IFileElementType
import com.intellij.psi.tree.TokenSet

class PlainTokensParserDefinition : ParserDefinition {
  override fun createLexer(project: Project?): Lexer = PlainTokensLexer()

  override fun createParser(project: Project?): PsiParser = PsiParser { builder -> while (!builder.eof()) parseItem(builder) }

  private fun parseItem(builder: PsiBuilder) {
    if (builder.tokenType != PlainTokenTypes.LBRACE) return builder.advanceLexer()
    val block = builder.mark()
    builder.advanceLexer()
    while (!builder.eof() && builder.tokenType != PlainTokenTypes.RBRACE) parseItem(builder)
    if (!builder.eof()) builder.advanceLexer()
    block.done(PlainTokenTypes.BLOCK)
  }

  override val fileNodeType: IFileElementType get() = PlainTokenTypes.FILE
  override val whitespaceTokens: TokenSet get() = PlainTokenTypes.WHITE_SPACES
  override val commentTokens: TokenSet get() = PlainTokenTypes.COMMENTS
  override val stringLiteralElements: TokenSet get() = TokenSet.create(PlainTokenTypes.STRING)

  override fun createElement(node: ASTNode): PsiElement =
    if (node.elementType == PlainTokenTypes.IDENTIFIER) PlainIdentifier(node) else ASTWrapperPsiElement(node)
}
