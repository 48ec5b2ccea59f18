// Stands in for the IDE platform: the builder a parser drives: it reads the lexer's tokens (white space and comments are
// skipped for the parser but kept in the tree) and turns the markers the parser completes into the file's syntax tree.
package com.intellij.lang

import com.intellij.lexer.Lexer
import com.intellij.psi.impl.source.tree.FileElement
import com.intellij.psi.impl.source.tree.TreeElement
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet

class PsiBuilder(private val text: CharSequence, lexer: Lexer, private val whitespaces: TokenSet, private val comments: TokenSet) {
  private class Token(val type: IElementType, val start: Int, val end: Int)

  inner class Marker internal constructor(internal val order: Int, internal val start: Int) {
    internal var end = -1
    internal var type: IElementType? = null

    fun done(type: IElementType) {
      this.type = type
      end = lastEnd()
      if (end < start) end = start
      done.add(this)
    }

    fun drop() {}
  }

  private val tokens = ArrayList<Token>()
  private var position = 0
  private var markers = 0
  private val done = ArrayList<Marker>()

  init {
    lexer.start(text)
    while (true) {
      val type = lexer.tokenType ?: break
      tokens.add(Token(type, lexer.tokenStart, lexer.tokenEnd))
      lexer.advance()
    }
    skip()
  }

  private fun isSkipped(token: Token) = whitespaces.contains(token.type) || comments.contains(token.type)

  private fun skip() {
    while (position < tokens.size && isSkipped(tokens[position])) position++
  }

  /** The index after the last token the parser took (trailing white space and comments stay outside). */
  private fun lastEnd(): Int {
    var end = position
    while (end > 0 && isSkipped(tokens[end - 1])) end--
    return end
  }

  val tokenType: IElementType? get() = tokens.getOrNull(position)?.type

  val tokenText: String? get() = tokens.getOrNull(position)?.let { text.substring(it.start, it.end) }

  fun eof(): Boolean = position >= tokens.size

  fun advanceLexer() {
    if (position < tokens.size) position++
    skip()
  }

  fun mark(): Marker = Marker(markers++, position)

  /** The tree: a root of [rootType] over all tokens, with the completed markers as composite nodes. */
  fun buildTree(rootType: IElementType): FileElement {
    val queue = ArrayDeque(done.sortedWith(compareBy<Marker>({ it.start }, { -it.end }, { it.order })))
    var index = 0
    fun children(end: Int): List<TreeElement> {
      val result = ArrayList<TreeElement>()
      while (index < end || queue.firstOrNull()?.let { it.start == index && it.end <= end } == true) {
        val marker = queue.firstOrNull()
        if (marker != null && marker.start == index && marker.end <= end) {
          queue.removeFirst()
          val nested = children(marker.end)
          val from = nested.firstOrNull()?.startOffset ?: tokens.getOrNull(marker.start)?.start ?: text.length
          result.add(TreeElement(marker.type!!, from, nested.lastOrNull()?.textRange?.endOffset ?: from, text, nested))
        }
        else {
          val token = tokens[index++]
          result.add(TreeElement(token.type, token.start, token.end, text, emptyList()))
        }
      }
      return result
    }
    return FileElement(rootType, text, children(tokens.size))
  }
}
