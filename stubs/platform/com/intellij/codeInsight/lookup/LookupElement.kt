// Stands in for the IDE platform: an item of a completion lookup.
package com.intellij.codeInsight.lookup

abstract class LookupElement {
  abstract fun getLookupString(): String
}
