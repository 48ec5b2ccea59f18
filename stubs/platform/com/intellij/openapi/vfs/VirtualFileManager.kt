// Stands in for the IDE platform: the manager of the virtual file systems; finds files by URL (protocol://path).
package com.intellij.openapi.vfs

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import java.util.concurrent.CopyOnWriteArrayList
import java.nio.file.Path

abstract class VirtualFileManager {
  private val asyncListeners = CopyOnWriteArrayList<AsyncFileListener>()

  fun addAsyncFileListener(listener: AsyncFileListener, parentDisposable: Disposable) {
    asyncListeners.add(listener)
    Disposer.register(parentDisposable) { asyncListeners.remove(listener) }
  }

  /** Makes a change of a file system: the file listeners (added, or registered at com.intellij.vfs.asyncListener) prepare for the events, then hear before and after it. */
  fun <T> applyChange(events: List<VFileEvent>, change: () -> T): T {
    val appliers = (ASYNC_LISTENER_EP.extensionList + asyncListeners).mapNotNull { it.prepareChange(events) }
    appliers.forEach { it.beforeVfsChange() }
    return change().also { appliers.forEach { it.afterVfsChange() } }
  }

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
    private val ASYNC_LISTENER_EP = ExtensionPointName.create<AsyncFileListener>("com.intellij.vfs.asyncListener")

    @JvmStatic
    fun getInstance(): VirtualFileManager = ApplicationManager.getApplication().getService(VirtualFileManager::class.java)

    @JvmStatic
    fun constructUrl(protocol: String, path: String): String = "$protocol://$path"
  }
}
