// Stands in for the IDE platform: the factory of documents and editors; it holds the listeners of all documents.
package com.intellij.openapi.editor

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.event.EditorEventMulticaster
import com.intellij.openapi.editor.impl.DocumentImpl

open class EditorFactory {
  val eventMulticaster: EditorEventMulticaster = EditorEventMulticaster()

  fun createDocument(text: CharSequence): Document = DocumentImpl(text)

  companion object {
    @JvmStatic
    fun getInstance(): EditorFactory = ApplicationManager.getApplication().getService(EditorFactory::class.java)
  }
}
