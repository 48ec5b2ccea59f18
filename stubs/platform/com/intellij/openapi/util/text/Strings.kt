// Stands in for the IDE platform: string helpers.
package com.intellij.openapi.util.text

object Strings {
  @JvmStatic
  fun trimStart(s: String, prefix: String): String = s.removePrefix(prefix)
}
