// Stands in for the IDE platform: identifier highlighting at the caret: the declaration that the identifier at the caret
// names (or is) is a write, the references to it in the file are reads.
package com.intellij.codeInsight.daemon.impl

import com.intellij.codeHighlighting.TextEditorHighlightingPass
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiNameIdentifierOwner

class IdentifierHighlighterPassFactory {
  fun createHighlightingPass(file: PsiFile, editor: Editor, visibleRange: TextRange): IdentifierHighlighterPass =
    IdentifierHighlighterPass(file, editor, visibleRange)
}

class IdentifierHighlighterPass(private val file: PsiFile, private val editor: Editor, private val visibleRange: TextRange) :
  TextEditorHighlightingPass(file.project, editor.document) {
  val readAccessRange: MutableCollection<TextRange> = mutableListOf()
  val writeAccessRange: MutableCollection<TextRange> = mutableListOf()
  val codeBlockMarkerRanges: MutableCollection<TextRange> = mutableListOf()

  override fun doCollectInformation() {
    val offset = editor.caretModel.offset
    val atCaret = file.findElementAt(offset)?.takeIf { it.target() != null }
                  ?: file.findElementAt(offset - 1)?.takeIf { it.target() != null } ?: return
    val target = atCaret.target()!!
    fun visit(element: PsiElement) {
      if (!element.textRange.intersects(visibleRange)) return
      // Every reference to the target counts as a read here, whatever it does; the platform asks a
      // ReadWriteAccessDetector, so writing usages such as assignments go into writeAccessRange.
      if (element.reference?.isReferenceTo(target) == true) readAccessRange.add(element.textRange)
      element.children.forEach(::visit)
    }
    file.children.forEach(::visit)
    target.nameIdentifier?.takeIf { it.containingFile == file }?.let { writeAccessRange.add(it.textRange) }
  }

  private fun PsiElement.target(): PsiNameIdentifierOwner? =
    (this as? PsiNameIdentifierOwner)?.takeIf { it.nameIdentifier == this } ?: reference?.resolve() as? PsiNameIdentifierOwner
}
