// Stands in for the IDE platform: find usages: the options of a search, the handler of an element (the references to it in the
// options' scope) and the manager that makes handlers and usage searchers.
package com.intellij.find.findUsages

import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.SearchScope
import com.intellij.psi.search.searches.ReferencesSearch
import com.intellij.usageView.UsageInfo
import com.intellij.usages.UsageInfo2UsageAdapter
import com.intellij.usages.UsageSearcher
import com.intellij.util.Processor

open class FindUsagesOptions(project: Project) {
  @JvmField
  var searchScope: SearchScope = GlobalSearchScope.projectScope(project)
}

open class FindUsagesHandler(val psiElement: PsiElement) {
  open val primaryElements: Array<PsiElement> get() = arrayOf(psiElement)
  open val secondaryElements: Array<PsiElement> get() = emptyArray()
  open val findUsagesOptions: FindUsagesOptions by lazy { FindUsagesOptions(psiElement.project) }

  /** Hands the usages of [element] in the options' scope to [processor]. */
  open fun processElementUsages(element: PsiElement, processor: Processor<in UsageInfo>, options: FindUsagesOptions): Boolean {
    val scope = options.searchScope as? GlobalSearchScope ?: GlobalSearchScope.projectScope(element.project)
    return ReferencesSearch.search(element, scope).forEach(Processor { processor.process(runReadAction { UsageInfo(it) }) })
  }
}

interface FindUsagesHandlerFactory {
  enum class OperationMode { HIGHLIGHT_USAGES, USAGES_WITH_DEFAULT_OPTIONS, DEFAULT }

  fun canFindUsages(element: PsiElement): Boolean
  fun createFindUsagesHandler(element: PsiElement, operationMode: OperationMode): FindUsagesHandler?
}

class FindUsagesManager(private val project: Project) {
  /** The handler of [element]: that of a language's factory, else one over the references to it. */
  fun getFindUsagesHandler(element: PsiElement, operationMode: FindUsagesHandlerFactory.OperationMode): FindUsagesHandler? =
    FACTORY_EP.extensionList.firstOrNull { it.canFindUsages(element) }?.createFindUsagesHandler(element, operationMode)
    ?: FindUsagesHandler(element)

  companion object {
    private val FACTORY_EP = com.intellij.openapi.extensions.ExtensionPointName.create<FindUsagesHandlerFactory>("com.intellij.findUsagesHandlerFactory")

    /** A searcher that generates the usages of the primary and secondary elements. */
    @JvmStatic
    fun createUsageSearcher(handler: FindUsagesHandler, primaryElements: Array<PsiElement>, secondaryElements: Array<PsiElement>,
                            options: FindUsagesOptions): UsageSearcher = UsageSearcher { processor ->
      (primaryElements + secondaryElements).all { element ->
        handler.processElementUsages(element, Processor { processor.process(UsageInfo2UsageAdapter(it)) }, options)
      }
    }
  }
}
