// Stands in for the IDE platform: usages as the usage view holds them, their search, and the rules that filter them.
package com.intellij.usages

import com.intellij.usageView.UsageInfo
import com.intellij.util.Processor

interface Usage {
  val isValid: Boolean
}

class UsageInfo2UsageAdapter(val usageInfo: UsageInfo) : Usage {
  override val isValid: Boolean get() = usageInfo.isValid
  override fun equals(other: Any?) = other is UsageInfo2UsageAdapter && other.usageInfo.navigationRange == usageInfo.navigationRange &&
                                     other.usageInfo.file == usageInfo.file
  override fun hashCode() = usageInfo.navigationRange.hashCode()
}

/** Generates usages into a processor until it asks to stop. */
fun interface UsageSearcher {
  fun generate(processor: Processor<in Usage>)
}
