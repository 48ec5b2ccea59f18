// Stands in for the IDE platform: the file system service that file watchers are initialized with.
package com.intellij.openapi.vfs.newvfs

import com.intellij.openapi.application.ApplicationManager

open class ManagingFS {
  companion object {
    @JvmStatic
    fun getInstance(): ManagingFS = ApplicationManager.getApplication().getService(ManagingFS::class.java)
  }
}
