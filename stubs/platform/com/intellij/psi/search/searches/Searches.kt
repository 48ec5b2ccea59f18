// Stands in for the IDE platform: the searches over the project's files: the references to an element, and the definitions that
// implement or extend one (found by the languages' executors).
package com.intellij.psi.search.searches

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiReference
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.AbstractQuery
import com.intellij.util.Processor
import com.intellij.util.Query

/** Runs a search for its parameters, handing the results to a consumer. */
fun interface QueryExecutor<Result, Parameters> {
  fun execute(queryParameters: Parameters, consumer: Processor<in Result>): Boolean
}

object ReferencesSearch {
  /** The references in the files of [scope] (the element's project by default) that resolve to [element]. */
  @JvmStatic
  @JvmOverloads
  fun search(element: PsiElement, scope: GlobalSearchScope = GlobalSearchScope.projectScope(element.project)): Query<PsiReference> =
    object : AbstractQuery<PsiReference>() {
      override fun processResults(consumer: Processor<in PsiReference>): Boolean {
        val psiManager = PsiManager.getInstance(element.project)
        for (file in scope.files()) {
          val psiFile = psiManager.findFile(file) ?: continue
          fun visit(e: PsiElement): Boolean {
            e.references.forEach { reference -> if (reference.isReferenceTo(element) && !consumer.process(reference)) return false }
            return e.children.all(::visit)
          }
          if (!visit(psiFile)) return false
        }
        return true
      }
    }
}

object DefinitionsScopedSearch {
  @JvmField
  val EP_NAME: ExtensionPointName<QueryExecutor<PsiElement, PsiElement>> = ExtensionPointName.create("com.intellij.definitionsScopedSearch")

  /** The definitions that implement or extend [element], from every executor. */
  @JvmStatic
  fun search(element: PsiElement): Query<PsiElement> = object : AbstractQuery<PsiElement>() {
    override fun processResults(consumer: Processor<in PsiElement>): Boolean = EP_NAME.extensionList.all { it.execute(element, consumer) }
  }
}
