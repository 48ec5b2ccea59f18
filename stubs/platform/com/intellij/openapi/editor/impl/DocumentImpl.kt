// Stands in for the IDE platform: a document over a text. A change is refused when the document is read-only or a write access guard
// fails it; the listeners of the document and of all documents hear it before and after, and the range
// markers follow it.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.CopyOnWriteArrayList

class DocumentImpl(text: CharSequence) : UserDataHolderBase(), Document {
  private val buffer = StringBuilder(text)
  private val listeners = CopyOnWriteArrayList<DocumentListener>()
  private val markers = CopyOnWriteArrayList<Marker>()
  private var readOnly = false

  /**
   * The stamp here counts this document's changes from 0, one per change, while the platform's
   * document takes its stamp from a time counter shared by the whole application.
   */
  @Volatile
  override var modificationStamp: Long = 0
    private set

  override val text: String get() = synchronized(buffer) { buffer.toString() }
  override val charsSequence: CharSequence get() = text
  override val immutableCharSequence: CharSequence get() = text
  override val textLength: Int get() = synchronized(buffer) { buffer.length }
  override val lineCount: Int get() = text.count { it == '\n' } + 1
  override val isWritable: Boolean get() = !readOnly

  override fun getLineNumber(offset: Int): Int = text.subSequence(0, offset).count { it == '\n' }

  override fun getLineStartOffset(line: Int): Int {
    var offset = 0
    repeat(line) { offset = text.indexOf('\n', offset).also { require(it >= 0) { "Wrong line: $line" } } + 1 }
    return offset
  }

  override fun getLineEndOffset(line: Int): Int = getLineStartOffset(line).let { start -> text.indexOf('\n', start).takeIf { it >= 0 } ?: textLength }

  override fun insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)

  override fun deleteString(startOffset: Int, endOffset: Int) = replaceString(startOffset, endOffset, "")

  override fun setText(text: CharSequence) = replaceString(0, textLength, text)

  /**
   * No write action is asked for here, while the platform's document refuses a change made outside
   * a write action.
   */
  override fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
    check(!readOnly) { "The document is read-only" }
    for (guard in DocumentWriteAccessGuard.EP_NAME.extensionList) {
      val result = guard.isWritable(this)
      check(result.isSuccess) { result.failureReason ?: "The document cannot be changed" }
    }
    val event = DocumentEvent(this, startOffset, text.substring(startOffset, endOffset), s.toString())
    val allListeners = EditorFactory.getInstance().eventMulticaster.documentListeners + listeners
    allListeners.forEach { it.beforeDocumentChange(event) }
    synchronized(buffer) { buffer.replace(startOffset, endOffset, s.toString()) }
    modificationStamp++
    markers.forEach { it.changed(event) }
    allListeners.forEach { it.documentChanged(event) }
  }

  override fun setReadOnly(isReadOnly: Boolean) {
    readOnly = isReadOnly
  }

  override fun addDocumentListener(listener: DocumentListener) {
    listeners.add(listener)
  }

  override fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) {
    listeners.add(listener)
    Disposer.register(parentDisposable) { listeners.remove(listener) }
  }

  override fun removeDocumentListener(listener: DocumentListener) {
    listeners.remove(listener)
  }

  /**
   * The surviveOnExternalChange flag is ignored here, so each marker only follows edits; the
   * platform keeps a marker made with true valid when the document's whole text is reloaded from
   * its file.
   */
  override fun createRangeMarker(startOffset: Int, endOffset: Int, surviveOnExternalChange: Boolean): RangeMarker =
    Marker(startOffset, endOffset).also { markers.add(it) }

  private inner class Marker(override var startOffset: Int, override var endOffset: Int) : UserDataHolderBase(), RangeMarker {
    override val document: Document get() = this@DocumentImpl
    override var isValid: Boolean = true
    override var isGreedyToLeft: Boolean = false
    override var isGreedyToRight: Boolean = false

    fun changed(event: DocumentEvent) {
      val changeEnd = event.offset + event.oldLength
      val delta = event.newLength - event.oldLength
      when {
        endOffset < event.offset || (endOffset == event.offset && !isGreedyToRight) -> {}
        startOffset > changeEnd || (startOffset == changeEnd && !(isGreedyToLeft && event.oldLength == 0)) -> {
          startOffset += delta
          endOffset += delta
        }
        startOffset <= event.offset && changeEnd <= endOffset -> endOffset += delta
        else -> dispose()
      }
    }

    override fun dispose() {
      isValid = false
      markers.remove(this)
    }
  }
}
