// Stands in for the IDE platform: the application service that keeps scratch files and their languages.
package com.intellij.ide.scratch

import com.intellij.lang.Language
import com.intellij.lang.PerFileMappings
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.VirtualFile

abstract class ScratchFileService {
  enum class Option { existing_only, create_if_missing, create_new_always }

  abstract fun getRootPath(rootType: RootType): String

  abstract fun getRootType(file: VirtualFile?): RootType?

  abstract fun findFile(rootType: RootType, pathName: String, option: Option): VirtualFile

  abstract fun getScratchesMapping(): PerFileMappings<Language>

  companion object {
    @JvmStatic
    fun getInstance(): ScratchFileService = ApplicationManager.getApplication().getService(ScratchFileService::class.java)
  }
}
