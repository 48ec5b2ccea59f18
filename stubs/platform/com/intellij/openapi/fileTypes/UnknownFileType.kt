// Stands in for the IDE platform: the type of a file that holds no text.
package com.intellij.openapi.fileTypes

class UnknownFileType private constructor() : FileType {
  override val name: String get() = "UNKNOWN"
  override val isBinary: Boolean get() = true

  companion object {
    @JvmField
    val INSTANCE = UnknownFileType()
  }
}
