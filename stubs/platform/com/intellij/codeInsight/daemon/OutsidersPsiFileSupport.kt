// Stands in for the IDE platform: marks in-memory files that stand for a file outside any project, with that file's path.
package com.intellij.codeInsight.daemon

import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile

object OutsidersPsiFileSupport {
  private val originalFilePath = Key<String>("OUTSIDERS_ORIGINAL_FILE_PATH")

  @JvmStatic
  fun markFile(file: VirtualFile, originalPath: String?) {
    file.putUserData(originalFilePath, originalPath)
  }

  @JvmStatic
  fun getOriginalFilePath(file: VirtualFile): String? = file.getUserData(originalFilePath)
}
