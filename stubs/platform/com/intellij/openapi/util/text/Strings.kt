// Stands in for the IDE platform: string helpers.
package com.intellij.openapi.util.text

object Strings {
  @JvmStatic
  fun trimStart(s: String, prefix: String): String = s.removePrefix(prefix)

  /** [text] with each of [from] replaced by the string of [to] at the same index, scanning once from the start. */
  @JvmStatic
  fun replace(text: String, from: List<String>, to: List<String>): String {
    val result = StringBuilder()
    var i = 0
    outer@ while (i < text.length) {
      for ((index, pattern) in from.withIndex()) {
        if (pattern.isNotEmpty() && text.startsWith(pattern, i)) {
          result.append(to[index])
          i += pattern.length
          continue@outer
        }
      }
      result.append(text[i++])
    }
    return result.toString()
  }
}
