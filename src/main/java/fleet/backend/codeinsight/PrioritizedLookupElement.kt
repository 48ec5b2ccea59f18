/*
 * Holds a lookup element together with a major and a minor integer priority.
 */
package fleet.backend.codeinsight

import com.intellij.codeInsight.lookup.LookupElement

internal data class PrioritizedLookupElement(
  val lookup: LookupElement,
  val priorityMajor: Int,
  val priorityMinor: Int,
)
