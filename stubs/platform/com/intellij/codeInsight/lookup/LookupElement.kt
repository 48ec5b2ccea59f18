// Stands in for the IDE platform: an item of a completion lookup: its strings, its presentation, and what inserting it does
// after its lookup string has replaced the typed prefix.
package com.intellij.codeInsight.lookup

import com.intellij.codeInsight.completion.InsertionContext

abstract class LookupElement {
  abstract fun getLookupString(): String

  open val allLookupStrings: Set<String> get() = setOf(getLookupString())

  open fun renderElement(presentation: LookupElementPresentation) {
    presentation.itemText = getLookupString()
  }

  open fun handleInsert(context: InsertionContext) {}
}
