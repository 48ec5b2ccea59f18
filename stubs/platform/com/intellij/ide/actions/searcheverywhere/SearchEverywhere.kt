// Stands in for the IDE platform: search everywhere: its contributors (made per invocation by their factories), the symbol
// contributor that asks the languages' symbol contributors for the names matching a pattern in its scope, and the wrapper that
// hands each item on with its presentation.
package com.intellij.ide.actions.searcheverywhere

import com.intellij.codeInsight.navigation.targetPresentation
import com.intellij.ide.util.scopeChooser.ScopeDescriptor
import com.intellij.navigation.ChooseByNameContributor
import com.intellij.navigation.TargetPresentation
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.Processor

interface SearchEverywhereContributor<Item : Any> {
  val searchProviderId: String

  fun fetchElements(pattern: String, progressIndicator: ProgressIndicator, consumer: Processor<in Item>)

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<SearchEverywhereContributorFactory<*>> = ExtensionPointName.create("com.intellij.searchEverywhereContributor")
  }
}

interface SearchEverywhereContributorFactory<Item : Any> {
  fun createContributor(initEvent: AnActionEvent): SearchEverywhereContributor<Item>
  fun isAvailable(project: Project): Boolean = true
}

/** A contributor whose search can be limited to a scope. */
interface ScopeSupporting {
  fun setScope(scope: ScopeDescriptor)
}

open class SymbolSearchEverywhereContributor(event: AnActionEvent) : SearchEverywhereContributor<Any>, ScopeSupporting {
  private val project: Project = requireNotNull(event.project) { "No project to search in" }
  private var scope: GlobalSearchScope = GlobalSearchScope.projectScope(project)

  override val searchProviderId: String get() = SymbolSearchEverywhereContributor::class.java.simpleName

  override fun setScope(scope: ScopeDescriptor) {
    this.scope = scope.scope as? GlobalSearchScope ?: this.scope
  }

  /** The elements of the names that hold [pattern] (ignoring case), in the scope. */
  override fun fetchElements(pattern: String, progressIndicator: ProgressIndicator, consumer: Processor<in Any>) {
    val items = runReadAction {
      ChooseByNameContributor.SYMBOL_EP_NAME.extensionList.flatMap { contributor ->
        contributor.getNames(project, false).filter { it.contains(pattern, ignoreCase = true) }.distinct()
          .flatMap { name -> contributor.getItemsByName(name, pattern, project, false).asList() }
      }.filter { item -> (item as? PsiElement)?.containingFile?.virtualFile?.let(scope::contains) != false }
    }
    for (item in items) {
      if (progressIndicator.isCanceled || !consumer.process(item)) return
    }
  }

  class Factory : SearchEverywhereContributorFactory<Any> {
    override fun createContributor(initEvent: AnActionEvent): SearchEverywhereContributor<Any> =
      PSIPresentationBgRendererWrapper(SymbolSearchEverywhereContributor(initEvent))
  }
}

/** Hands on each PSI item of [delegate] with its presentation. */
class PSIPresentationBgRendererWrapper(private val delegate: SearchEverywhereContributor<Any>) : SearchEverywhereContributor<Any>, ScopeSupporting {
  override val searchProviderId: String get() = delegate.searchProviderId

  override fun setScope(scope: ScopeDescriptor) {
    (delegate as? ScopeSupporting)?.setScope(scope)
  }

  override fun fetchElements(pattern: String, progressIndicator: ProgressIndicator, consumer: Processor<in Any>) {
    delegate.fetchElements(pattern, progressIndicator, Processor { item ->
      consumer.process(if (item is PsiElement) PsiItemWithPresentation(item, runReadAction { targetPresentation(item) }) else item)
    })
  }

  class PsiItemWithPresentation(val item: PsiElement, val presentation: TargetPresentation)
}
