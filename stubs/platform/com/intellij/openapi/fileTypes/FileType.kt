// Stands in for the IDE platform: the type of a file.
package com.intellij.openapi.fileTypes

interface FileType {
  val name: String
  val description: String get() = name
  val defaultExtension: String get() = ""
  val isBinary: Boolean get() = false
}
