package com.jetbrains.clones.configuration

import org.jdom.Element
import org.jetbrains.annotations.NonNls

/**
 * The settings for all languages, stored as attributes of the GlobalSettings element; a value at its default is not written.
 */
class GlobalSettings {
  companion object {
    @NonNls
    private const val optionScope = "restrictedDuplicateScope"
  }

  var restrictedDuplicateScope: RestrictedDuplicateScope = RestrictedDuplicateScope.NONE

  fun write(node: Element) {
    if (restrictedDuplicateScope != RestrictedDuplicateScope.NONE) node.setAttribute(optionScope, restrictedDuplicateScope.name)
  }

  fun read(node: Element) {
    val saved = node.getAttributeValue(optionScope)
    RestrictedDuplicateScope.values().firstOrNull { it.name == saved }?.let { restrictedDuplicateScope = it }
  }
}
