// Stands in for the IDE platform: a rule that filters the usages in the usage view, and the providers of such rules.
package com.intellij.usages.rules

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.usages.Usage

interface UsageFilteringRule {
  val ruleId: String get() = javaClass.name
  fun isVisible(usage: Usage): Boolean
}

interface UsageFilteringRuleProvider {
  fun getApplicableRules(project: Project): Collection<UsageFilteringRule>

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<UsageFilteringRuleProvider> = ExtensionPointName.create("com.intellij.usageFilteringRuleProvider")
  }
}
