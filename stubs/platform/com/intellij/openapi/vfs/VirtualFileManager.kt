// Stands in for the IDE platform: the manager of the virtual file systems; finds files by URL (protocol://path).
package com.intellij.openapi.vfs

import com.intellij.openapi.application.ApplicationManager
import java.nio.file.Path

abstract class VirtualFileManager {
  abstract fun getFileSystem(protocol: String?): VirtualFileSystem?

  fun findFileByUrl(url: String): VirtualFile? = splitUrl(url)?.let { (protocol, path) -> getFileSystem(protocol)?.findFileByPath(path) }

  fun refreshAndFindFileByUrl(url: String): VirtualFile? =
    splitUrl(url)?.let { (protocol, path) -> getFileSystem(protocol)?.refreshAndFindFileByPath(path) }

  fun findFileByNioPath(path: Path): VirtualFile? = (getFileSystem(LocalFileSystem.PROTOCOL) as? LocalFileSystem)?.findFileByNioFile(path)

  fun refreshAndFindFileByNioPath(path: Path): VirtualFile? =
    (getFileSystem(LocalFileSystem.PROTOCOL) as? LocalFileSystem)?.refreshAndFindFileByNioFile(path)

  private fun splitUrl(url: String): Pair<String, String>? {
    val i = url.indexOf("://")
    return if (i < 0) null else url.substring(0, i) to url.substring(i + 3)
  }

  companion object {
    @JvmStatic
    fun getInstance(): VirtualFileManager = ApplicationManager.getApplication().getService(VirtualFileManager::class.java)

    @JvmStatic
    fun constructUrl(protocol: String, path: String): String = "$protocol://$path"
  }
}
