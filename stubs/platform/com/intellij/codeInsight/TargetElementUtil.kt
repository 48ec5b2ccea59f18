// Stands in for the IDE platform: the element that an action at an offset of an editor works on: what the reference there
// resolves to, or the declaration whose name is there.
package com.intellij.codeInsight

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNameIdentifierOwner
import com.intellij.psi.PsiReference

class TargetElementUtil {
  val allAccepted: Int get() = REFERENCED_ELEMENT_ACCEPTED or ELEMENT_NAME_ACCEPTED or LOOKUP_ITEM_ACCEPTED

  /** With [REFERENCED_ELEMENT_ACCEPTED], the target of the reference at [offset]; with [ELEMENT_NAME_ACCEPTED], the declaration named there. */
  fun findTargetElement(editor: Editor, flags: Int, offset: Int): PsiElement? {
    if (flags and REFERENCED_ELEMENT_ACCEPTED != 0) findReference(editor, offset)?.resolve()?.let { return it }
    if (flags and ELEMENT_NAME_ACCEPTED != 0) {
      return elementsAt(editor, offset).firstNotNullOfOrNull { leaf ->
        generateSequence(leaf) { it.parent }.firstOrNull { it is PsiNameIdentifierOwner && it.nameIdentifier == leaf }
      }
    }
    return null
  }

  companion object {
    const val REFERENCED_ELEMENT_ACCEPTED = 0x01
    const val ELEMENT_NAME_ACCEPTED = 0x02
    const val LOOKUP_ITEM_ACCEPTED = 0x08

    @JvmStatic
    fun getInstance(): TargetElementUtil = TargetElementUtil()

    /** The reference at [offset], or the one ending there. */
    @JvmStatic
    fun findReference(editor: Editor, offset: Int): PsiReference? =
      elementsAt(editor, offset).firstNotNullOfOrNull { leaf -> generateSequence(leaf) { it.parent }.firstNotNullOfOrNull { it.reference } }

    /** The leaf at [offset] and the one before it (the caret may stand right after a name). */
    private fun elementsAt(editor: Editor, offset: Int): List<PsiElement> {
      val project = editor.project ?: return emptyList()
      val file = PsiDocumentManager.getInstance(project).getPsiFile(editor.document) ?: return emptyList()
      return listOfNotNull(file.findElementAt(offset), if (offset > 0) file.findElementAt(offset - 1) else null).distinct()
    }
  }
}
