// Stands in for the IDE platform: string helpers.
package com.intellij.openapi.util.text

object StringUtil {
  @JvmStatic
  fun join(strings: Array<out String>, separator: String): String = strings.joinToString(separator)

  /** The parts of [s] between the separators, empty ones left out. */
  @JvmStatic
  fun split(s: String, separator: String): List<String> = s.split(separator).filter { it.isNotEmpty() }
}
