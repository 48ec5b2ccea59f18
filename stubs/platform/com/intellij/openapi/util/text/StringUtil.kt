// Stands in for the IDE platform: string helpers.
package com.intellij.openapi.util.text

object StringUtil {
  @JvmStatic
  fun join(strings: Array<out String>, separator: String): String = strings.joinToString(separator)

  /** The parts of [s] between the separators, empty ones left out. */
  @JvmStatic
  fun split(s: String, separator: String): List<String> = s.split(separator).filter { it.isNotEmpty() }

  /** [html] without its tags; `<br>` becomes [breaks] (removed when null). */
  @JvmStatic
  fun stripHtml(html: String, breaks: String?): String =
    html.replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), breaks ?: "").replace(Regex("<[^>]+>"), "")

  /** [html] without its tags; `<br>` becomes a line break when [convertBreaks]. */
  @JvmStatic
  fun stripHtml(html: String, convertBreaks: Boolean): String = stripHtml(html, if (convertBreaks) "\n" else null)
}
