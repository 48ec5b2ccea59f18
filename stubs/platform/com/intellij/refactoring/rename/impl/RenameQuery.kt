// Stands in for the IDE platform: the options of a rename and the query of its usages, from every usage searcher.
package com.intellij.refactoring.rename.impl

import com.intellij.model.Pointer
import com.intellij.openapi.project.Project
import com.intellij.psi.search.SearchScope
import com.intellij.refactoring.rename.api.RenameTarget
import com.intellij.refactoring.rename.api.RenameUsage
import com.intellij.refactoring.rename.api.RenameUsageSearchParameters
import com.intellij.refactoring.rename.api.RenameUsageSearcher
import com.intellij.util.AbstractQuery
import com.intellij.util.MergeQuery
import com.intellij.util.Processor
import com.intellij.util.Query

data class TextOptions(val commentStringOccurrences: Boolean?, val textOccurrences: Boolean?)

data class RenameOptions(val textOptions: TextOptions, val searchScope: SearchScope)

/** Pointers to the usages of [target] that the searchers find in the options' scope. */
fun buildQuery(project: Project, target: RenameTarget, options: RenameOptions): Query<Pointer<out RenameUsage>> {
  val parameters = object : RenameUsageSearchParameters {
    override val project = project
    override val target = target
    override val searchScope = options.searchScope
  }
  val usages = MergeQuery(RenameUsageSearcher.EP_NAME.extensionList.flatMap { it.collectSearchRequests(parameters) })
  return object : AbstractQuery<Pointer<out RenameUsage>>() {
    override fun processResults(consumer: Processor<in Pointer<out RenameUsage>>): Boolean =
      usages.forEach(Processor { consumer.process(it.createPointer()) })
  }
}
