// Stands in for the IDE platform: shared empty arrays.
package com.intellij.util

object ArrayUtil {
  @JvmField
  val EMPTY_STRING_ARRAY: Array<String> = emptyArray()
}
