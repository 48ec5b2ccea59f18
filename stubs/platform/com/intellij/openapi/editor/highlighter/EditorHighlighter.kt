// Stands in for the IDE platform: the syntax highlighter of a text; it follows the document's changes as a listener.
package com.intellij.openapi.editor.highlighter

import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener

interface EditorHighlighter : DocumentListener {
  fun setEditor(editor: HighlighterClient)

  fun setText(text: CharSequence)
}

/** A highlighter that gives the whole text one plain style: it only keeps the text up to date. */
open class EmptyEditorHighlighter : EditorHighlighter {
  var client: HighlighterClient? = null
    private set
  var text: CharSequence = ""
    private set

  override fun setEditor(editor: HighlighterClient) {
    client = editor
  }

  override fun setText(text: CharSequence) {
    this.text = text.toString()
  }

  override fun documentChanged(event: DocumentEvent) {
    setText(event.document.immutableCharSequence)
    client?.repaint(event.offset, event.offset + event.newLength)
  }
}
