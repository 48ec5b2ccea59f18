// Stands in for the IDE platform: a change of a document: at offset, oldFragment replaced by newFragment.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Document

class DocumentEvent(
  val document: Document,
  val offset: Int,
  val oldFragment: CharSequence,
  val newFragment: CharSequence,
) {
  val oldLength: Int get() = oldFragment.length
  val newLength: Int get() = newFragment.length
}
