// Stands in for the IDE platform: object helpers.
package com.intellij.util

object ObjectUtils {
  /** A unique object that prints as [name], for use as a lock or a marker. */
  @JvmStatic
  fun sentinel(name: String): Any = object {
    override fun toString() = name
  }
}
