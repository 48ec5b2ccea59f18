// Stands in for the IDE platform: string helpers of com.intellij.util.text.
package com.intellij.util.text

/** Null for a null or empty string (and for a blank one when [nullizeSpaces]). */
fun String?.nullize(nullizeSpaces: Boolean = false): String? =
  if (this == null || isEmpty() || (nullizeSpaces && isBlank())) null else this
