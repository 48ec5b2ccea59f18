// Stands in for the IDE platform: the application's file document manager.
package com.intellij.openapi.fileEditor.impl

class FileDocumentManagerImpl : FileDocumentManagerBase() {
  companion object {
    /** Whether a save that meets a file changed on disk asks what to keep; a headless save always writes. */
    @JvmField
    var ourConflictsSolverEnabled: Boolean = true
  }
}
