// Stands in for the IDE platform: helpers over file names.
package com.intellij.openapi.util.io

object FileUtil {
  @JvmStatic
  fun toSystemIndependentName(path: String): String = path.replace('\\', '/')

  @JvmStatic
  fun getNameWithoutExtension(name: String): String = name.lastIndexOf('.').takeIf { it > 0 }?.let { name.substring(0, it) } ?: name

  /** The path of [file] relative to [base], or null when it has none. */
  @JvmStatic
  fun getRelativePath(base: java.io.File, file: java.io.File): String? =
    runCatching { toSystemIndependentName(base.toPath().relativize(file.toPath()).toString()) }.getOrNull()

  /** Replaces the characters that a file name cannot hold on common file systems. */
  @JvmStatic
  fun sanitizeFileName(name: String): String = name.replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1f]"), "_")
}
