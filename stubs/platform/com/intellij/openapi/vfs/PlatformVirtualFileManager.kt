// Stands in for the IDE platform: the virtual file manager: the file systems are the extensions of com.intellij.virtualFileSystem,
// keyed by protocol.
package com.intellij.openapi.vfs

import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.KeyedLazyInstanceEP

open class PlatformVirtualFileManager : VirtualFileManager() {
  open fun getFileSystemsForProtocol(protocol: String): List<VirtualFileSystem> =
    ApplicationManager.getApplication().extensionArea
      .getExtensionPoint<KeyedLazyInstanceEP<VirtualFileSystem>>("com.intellij.virtualFileSystem")
      .extensionList.filter { it.key == protocol }.map { it.getInstance() }

  override fun getFileSystem(protocol: String?): VirtualFileSystem? = protocol?.let { getFileSystemsForProtocol(it).firstOrNull() }
}
