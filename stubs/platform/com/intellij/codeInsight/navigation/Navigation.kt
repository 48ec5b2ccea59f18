// Stands in for the IDE platform: how a navigation target is presented, the search for implementations of an element, and
// a target whose presentation is computed once.
package com.intellij.codeInsight.navigation

import com.intellij.navigation.NavigationRequest
import com.intellij.navigation.TargetPresentation
import com.intellij.openapi.editor.Editor
import com.intellij.psi.ElementDescriptionUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.search.searches.DefinitionsScopedSearch
import com.intellij.usageView.UsageViewShortNameLocation
import com.intellij.codeInsight.TargetElementUtil

/** The element's short name and icon, with the name of its file as the location. */
fun targetPresentation(element: PsiElement): TargetPresentation =
  TargetPresentation.builder(ElementDescriptionUtil.getElementDescription(element, UsageViewShortNameLocation.INSTANCE))
    .icon(element.getIcon(0))
    .locationText(element.containingFile?.name, null)
    .presentation()

open class ImplementationSearcher {
  /** Hands each implementation of [elements] to [processor] until it says stop. */
  open fun searchForImplementations(elements: List<PsiElement>, editor: Editor, includeSelf: Boolean, processor: (PsiElement) -> Boolean): Boolean =
    elements.all { element ->
      (!includeSelf || processor(element)) && DefinitionsScopedSearch.search(element).forEach(com.intellij.util.Processor { processor(it) })
    }

  companion object {
    @JvmStatic
    fun getFlags(): Int = TargetElementUtil.REFERENCED_ELEMENT_ACCEPTED or TargetElementUtil.ELEMENT_NAME_ACCEPTED

    @JvmStatic
    fun getSelf(): ImplementationSearcher = ImplementationSearcher()
  }
}
