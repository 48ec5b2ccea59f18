// Stands in for the IDE platform: an editor of a document: its caret and its markup (highlighters).
package com.intellij.openapi.editor

import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.project.Project
import javax.swing.JComponent
import javax.swing.JPanel

interface CaretModel {
  val offset: Int
  fun moveToOffset(offset: Int)
}

interface Editor {
  val document: Document
  val project: Project?
  val caretModel: CaretModel
  val markupModel: MarkupModel

  /** A headless editor is shown nowhere: its component is an empty panel. */
  val contentComponent: JComponent get() = JPanel()
}
