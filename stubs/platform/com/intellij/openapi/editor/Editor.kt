// Stands in for the IDE platform: an editor of a document: its caret and its markup (highlighters).
package com.intellij.openapi.editor

import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.project.Project

interface CaretModel {
  val offset: Int
  fun moveToOffset(offset: Int)
}

interface Editor {
  val document: Document
  val project: Project?
  val caretModel: CaretModel
  val markupModel: MarkupModel
}
