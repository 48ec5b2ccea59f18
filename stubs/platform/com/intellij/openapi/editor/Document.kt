// Stands in for the IDE platform: the text of a file or an in-memory document, with listeners and range markers.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolder

interface Document : UserDataHolder {
  val text: String
  val charsSequence: CharSequence
  val immutableCharSequence: CharSequence
  val textLength: Int
  val lineCount: Int
  val modificationStamp: Long
  val isWritable: Boolean

  fun getText(range: TextRange): String = range.substring(text)

  fun getLineNumber(offset: Int): Int

  fun getLineStartOffset(line: Int): Int

  fun getLineEndOffset(line: Int): Int

  fun insertString(offset: Int, s: CharSequence)

  fun deleteString(startOffset: Int, endOffset: Int)

  fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence)

  fun setText(text: CharSequence)

  fun setReadOnly(isReadOnly: Boolean)

  fun addDocumentListener(listener: DocumentListener)

  fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable)

  fun removeDocumentListener(listener: DocumentListener)

  fun createRangeMarker(startOffset: Int, endOffset: Int, surviveOnExternalChange: Boolean): RangeMarker

  fun createRangeMarker(startOffset: Int, endOffset: Int): RangeMarker = createRangeMarker(startOffset, endOffset, false)

  fun createRangeMarker(range: TextRange): RangeMarker = createRangeMarker(range.startOffset, range.endOffset)
}
