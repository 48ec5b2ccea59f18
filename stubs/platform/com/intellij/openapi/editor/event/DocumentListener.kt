// Stands in for the IDE platform: the listener of a document's changes.
package com.intellij.openapi.editor.event

interface DocumentListener {
  fun beforeDocumentChange(event: DocumentEvent) {}

  fun documentChanged(event: DocumentEvent) {}
}
