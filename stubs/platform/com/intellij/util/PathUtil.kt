// Stands in for the IDE platform: helpers over path strings.
package com.intellij.util

object PathUtil {
  /** The extension of the file name at the end of [path], or null when it has none. */
  @JvmStatic
  fun getFileExtension(path: String): String? =
    path.substringAfterLast('/').let { name -> name.lastIndexOf('.').takeIf { it > 0 }?.let { name.substring(it + 1) } }
}
