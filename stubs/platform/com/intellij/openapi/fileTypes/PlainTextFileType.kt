// Stands in for the IDE platform: the type of a text file.
package com.intellij.openapi.fileTypes

class PlainTextFileType private constructor() : FileType {
  override val name: String get() = "PLAIN_TEXT"
  override val defaultExtension: String get() = "txt"

  companion object {
    @JvmField
    val INSTANCE = PlainTextFileType()
  }
}
