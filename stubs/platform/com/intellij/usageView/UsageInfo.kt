// Stands in for the IDE platform: a usage of an element: the element (or the reference's part of it) in its file, and the
// element's short name as usage views show it.
package com.intellij.usageView

import com.intellij.openapi.util.TextRange
import com.intellij.psi.ElementDescriptionLocation
import com.intellij.psi.ElementDescriptionUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiReference

open class UsageInfo(element: PsiElement, startOffset: Int, endOffset: Int, @JvmField val isNonCodeUsage: Boolean) {
  private val usageElement: PsiElement = element

  /** The range within the element. */
  val rangeInElement: TextRange? = TextRange(startOffset, endOffset)

  constructor(element: PsiElement, startOffset: Int, endOffset: Int) : this(element, startOffset, endOffset, false)

  constructor(element: PsiElement) : this(element, 0, element.textRange.length)

  constructor(reference: PsiReference) : this(reference.element, reference.rangeInElement.startOffset, reference.rangeInElement.endOffset)

  open val element: PsiElement? get() = usageElement

  val file: PsiFile? get() = element?.containingFile

  val reference: PsiReference? get() = element?.reference

  /** The range of the usage in its file. */
  val navigationRange: TextRange?
    get() = element?.let { e -> rangeInElement?.let { TextRange(e.textRange.startOffset + it.startOffset, e.textRange.startOffset + it.endOffset) } }

  val isValid: Boolean get() = element != null
}

class UsageViewShortNameLocation private constructor() : ElementDescriptionLocation() {
  companion object {
    @JvmField
    val INSTANCE = UsageViewShortNameLocation()
  }
}

object UsageViewUtil {
  @JvmStatic
  fun getShortName(element: PsiElement): String = ElementDescriptionUtil.getElementDescription(element, UsageViewShortNameLocation.INSTANCE)
}
