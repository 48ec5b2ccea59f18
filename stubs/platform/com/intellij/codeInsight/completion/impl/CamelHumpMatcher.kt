// Stands in for the IDE platform: the default prefix matcher: a name matches when it starts with the prefix (case aside
// unless the matcher is case sensitive).
package com.intellij.codeInsight.completion.impl

import com.intellij.codeInsight.completion.PrefixMatcher

class CamelHumpMatcher(prefix: String, val isCaseSensitive: Boolean = false) : PrefixMatcher(prefix) {
  override fun prefixMatches(name: String): Boolean = name.startsWith(prefix, ignoreCase = !isCaseSensitive)

  override fun cloneWithPrefix(prefix: String): PrefixMatcher = CamelHumpMatcher(prefix, isCaseSensitive)
}
