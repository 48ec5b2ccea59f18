// Stands in for a language plugin of the host: the lexer of the stand-in language. White space, // and /* */ comments,
// strings in double or single quotes (with backslash escapes), numbers, identifiers and keywords, braces; any other
// character is one punctuation token.
package host.plain

import com.intellij.lexer.Lexer
import com.intellij.psi.tree.IElementType

class PlainTokensLexer : Lexer {
  private var buffer: CharSequence = ""
  override var tokenType: IElementType? = null
    private set
  override var tokenStart = 0
    private set
  override var tokenEnd = 0
    private set

  override fun start(buffer: CharSequence) {
    this.buffer = buffer
    tokenEnd = 0
    advance()
  }

  override fun advance() {
    tokenStart = tokenEnd
    if (tokenStart >= buffer.length) {
      tokenType = null
      return
    }
    val c = buffer[tokenStart]
    var end = tokenStart + 1
    fun skipWhile(condition: (Char) -> Boolean) {
      while (end < buffer.length && condition(buffer[end])) end++
    }
    tokenType = when {
      c.isWhitespace() -> PlainTokenTypes.WHITE_SPACE.also { skipWhile { it.isWhitespace() } }
      c == '/' && buffer.startsWith("//", tokenStart) -> PlainTokenTypes.COMMENT.also { skipWhile { it != '\n' } }
      c == '/' && buffer.startsWith("/*", tokenStart) -> PlainTokenTypes.COMMENT.also {
        val close = buffer.indexOf("*/", tokenStart + 2)
        end = if (close < 0) buffer.length else close + 2
      }
      c == '"' || c == '\'' -> PlainTokenTypes.STRING.also {
        while (end < buffer.length && buffer[end] != c && buffer[end] != '\n') end += if (buffer[end] == '\\') 2 else 1
        end = minOf(end + 1, buffer.length)
      }
      c.isDigit() -> PlainTokenTypes.NUMBER.also { skipWhile { it.isLetterOrDigit() || it == '.' || it == '_' } }
      c.isLetter() || c == '_' -> {
        skipWhile { it.isLetterOrDigit() || it == '_' }
        if (buffer.substring(tokenStart, end) in PlainTokenTypes.KEYWORDS) PlainTokenTypes.KEYWORD else PlainTokenTypes.IDENTIFIER
      }
      c == '{' -> PlainTokenTypes.LBRACE
      c == '}' -> PlainTokenTypes.RBRACE
      else -> PlainTokenTypes.PUNCTUATION
    }
    tokenEnd = minOf(end, buffer.length)
  }
}
