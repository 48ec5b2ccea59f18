// Stands in for the IDE platform: an insert handler that says what it does as data, so that a client can replay it: per
// completion character, the text edits relative to the caret, where the caret goes, and what runs after.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.LookupElement

class CompositeDeclarativeInsertHandler(
  val handlers: Map<String, Lazy<SingleInsertionDeclarativeInsertHandler>>,
  val fallbackInsertHandler: InsertHandler<LookupElement>?,
) : InsertHandler<LookupElement> {
  override fun handleInsert(context: InsertionContext, item: LookupElement) {
    val handler = handlers.entries.firstOrNull { context.completionChar in it.key }?.value?.value
    if (handler == null) {
      fallbackInsertHandler?.handleInsert(context, item)
      return
    }
    handler.handleInsert(context, item)
  }

  data class RelativeTextEdit(val rangeInsertionPoint: Int, val rangeExpectedContent: Int, val newText: String)

  class SingleInsertionDeclarativeInsertHandler(
    val textOperations: List<RelativeTextEdit>,
    val offsetToPutCaret: Int,
    val postInsertHandler: InsertHandler<LookupElement>?,
  ) : InsertHandler<LookupElement> {
    /** Each edit replaces the text from its insertion point to the end of its expected content, both after the tail. */
    override fun handleInsert(context: InsertionContext, item: LookupElement) {
      val tail = context.tailOffset
      for (edit in textOperations.sortedByDescending { it.rangeInsertionPoint }) {
        context.document.replaceString(tail + edit.rangeInsertionPoint, tail + edit.rangeExpectedContent, edit.newText)
      }
      context.editor.caretModel.moveToOffset(tail + offsetToPutCaret)
      postInsertHandler?.handleInsert(context, item)
    }
  }
}
