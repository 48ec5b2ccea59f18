// Stands in for a language plugin of the host: the stand-in language "plain tokens": its language, token and node types and
// file type. Every file of the registered extensions is split into identifiers, keywords, numbers, strings, comments,
// punctuation and white space; braces group tokens into block nodes.
package host.plain

import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.IFileElementType
import com.intellij.psi.tree.TokenSet

object PlainTokensLanguage : Language("PlainTokens")

object PlainTokenTypes {
  @JvmField val WHITE_SPACE = IElementType("WHITE_SPACE", PlainTokensLanguage)
  @JvmField val COMMENT = IElementType("COMMENT", PlainTokensLanguage)
  @JvmField val IDENTIFIER = IElementType("IDENTIFIER", PlainTokensLanguage)
  @JvmField val KEYWORD = IElementType("KEYWORD", PlainTokensLanguage)
  @JvmField val NUMBER = IElementType("NUMBER", PlainTokensLanguage)
  @JvmField val STRING = IElementType("STRING", PlainTokensLanguage)
  @JvmField val LBRACE = IElementType("LBRACE", PlainTokensLanguage)
  @JvmField val RBRACE = IElementType("RBRACE", PlainTokensLanguage)
  @JvmField val PUNCTUATION = IElementType("PUNCTUATION", PlainTokensLanguage)

  /** Braces with what they enclose. */
  @JvmField val BLOCK = IElementType("BLOCK", PlainTokensLanguage)
  @JvmField val FILE = IFileElementType("PLAIN_TOKENS_FILE", PlainTokensLanguage)

  @JvmField val KEYWORDS = setOf("class", "interface", "fun", "val", "var", "return", "if", "else", "for", "while")
  @JvmField val WHITE_SPACES = TokenSet.create(WHITE_SPACE)
  @JvmField val COMMENTS = TokenSet.create(COMMENT)
  @JvmField val LITERALS = TokenSet.create(NUMBER, STRING)
}

class PlainTokensFileType private constructor() : LanguageFileType(PlainTokensLanguage) {
  override val name: String get() = "PlainTokens"
  override val description: String get() = "Plain tokens"
  override val defaultExtension: String get() = "txt"

  companion object {
    @JvmField
    val INSTANCE = PlainTokensFileType()
  }
}
