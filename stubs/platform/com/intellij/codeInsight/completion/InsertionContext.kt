// Stands in for the IDE platform: the state of inserting a chosen lookup item: its offsets (start, tail), the character
// that chose it, the file and the editor.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

fun interface InsertHandler<T : LookupElement> {
  fun handleInsert(context: InsertionContext, item: T)
}

class InsertionContext(
  val offsetMap: OffsetMap,
  val completionChar: Char,
  val elements: Array<LookupElement>,
  val file: PsiFile,
  val editor: Editor,
) {
  val document: Document get() = editor.document
  val project get() = file.project
  val startOffset: Int get() = offsetMap.getOffset(CompletionInitializationContext.START_OFFSET)
  val selectionEndOffset: Int get() = offsetMap.getOffset(CompletionInitializationContext.SELECTION_END_OFFSET)
  val tailOffset: Int get() = offsetMap.getOffset(TAIL_OFFSET).takeIf { it >= 0 } ?: selectionEndOffset

  fun setTailOffset(offset: Int) = offsetMap.addOffset(TAIL_OFFSET, offset)

  /** What the insert handler leaves to run after the insertion. */
  var laterRunnable: Runnable? = null

  companion object {
    private val TAIL_OFFSET = OffsetKey.create("tailOffset")

    /**
     * Replaces the typed prefix (from the start offset to the identifier's end) with the item's lookup string, puts the
     * tail and the caret after it, and runs the item's own insertion.
     */
    @JvmStatic
    fun insertItem(context: InsertionContext, item: LookupElement) {
      val start = context.startOffset
      val end = context.offsetMap.getOffset(CompletionInitializationContext.IDENTIFIER_END_OFFSET).takeIf { it >= start } ?: context.selectionEndOffset
      context.document.replaceString(start, end, item.getLookupString())
      context.setTailOffset(start + item.getLookupString().length)
      context.editor.caretModel.moveToOffset(context.tailOffset)
      item.handleInsert(context)
    }
  }
}
