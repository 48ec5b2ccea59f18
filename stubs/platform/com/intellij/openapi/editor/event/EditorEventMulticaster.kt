// Stands in for the IDE platform: the listeners of every document's changes.
package com.intellij.openapi.editor.event

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

class EditorEventMulticaster {
  val documentListeners: MutableList<DocumentListener> = CopyOnWriteArrayList()

  fun addDocumentListener(listener: DocumentListener) {
    documentListeners.add(listener)
  }

  fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) {
    documentListeners.add(listener)
    Disposer.register(parentDisposable) { documentListeners.remove(listener) }
  }

  fun removeDocumentListener(listener: DocumentListener) {
    documentListeners.remove(listener)
  }
}
