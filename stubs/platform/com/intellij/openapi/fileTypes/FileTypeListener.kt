// Stands in for the IDE platform: the listener of changes of the file types.
package com.intellij.openapi.fileTypes

interface FileTypeListener {
  fun beforeFileTypesChanged(event: FileTypeEvent) {}

  fun fileTypesChanged(event: FileTypeEvent) {}
}
