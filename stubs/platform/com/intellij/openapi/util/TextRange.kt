// Stands in for the IDE platform: a range of offsets in a text.
package com.intellij.openapi.util

/**
 * Unlike the platform's TextRange, no check is made here that the start is not after the end.
 */
open class TextRange(override val startOffset: Int, override val endOffset: Int) : Segment {
  val length: Int get() = endOffset - startOffset

  fun substring(text: String): String = text.substring(startOffset, endOffset)

  fun contains(offset: Int): Boolean = offset in startOffset until endOffset

  fun contains(range: TextRange): Boolean = startOffset <= range.startOffset && range.endOffset <= endOffset

  fun intersects(range: TextRange): Boolean = startOffset <= range.endOffset && range.startOffset <= endOffset

  fun union(range: TextRange): TextRange = TextRange(minOf(startOffset, range.startOffset), maxOf(endOffset, range.endOffset))

  override fun equals(other: Any?) = other is TextRange && other.startOffset == startOffset && other.endOffset == endOffset

  override fun hashCode() = startOffset * 31 + endOffset

  override fun toString() = "($startOffset,$endOffset)"

  companion object {
    @JvmStatic
    fun create(startOffset: Int, endOffset: Int) = TextRange(startOffset, endOffset)
  }
}
