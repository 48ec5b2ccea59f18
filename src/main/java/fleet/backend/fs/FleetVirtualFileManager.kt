/*
 * Customizes the platform virtual file manager in three ways. On construction it first unregisters
 * the local file system extension and then turns off the document conflicts solver. When several
 * file systems serve one protocol, it returns only those that implement FsdBasedFileSystem.
 */
package fleet.backend.fs

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.impl.ExtensionComponentAdapter
import com.intellij.openapi.fileEditor.impl.FileDocumentManagerImpl
import com.intellij.openapi.vfs.PlatformVirtualFileManager
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.openapi.vfs.impl.local.LocalFileSystemImpl
import com.intellij.util.KeyedLazyInstanceEP

internal class FleetVirtualFileManager : PlatformVirtualFileManager() {
  init {
    unregisterLocalFileSystem()

    // Disables the document conflicts solver.
    FileDocumentManagerImpl.ourConflictsSolverEnabled = false
  }

  /**
   * Unregisters the [LocalFileSystemImpl] extension; the predicate keeps every other file system.
   */
  private fun unregisterLocalFileSystem() {
    ApplicationManager.getApplication().extensionArea.run {
      getExtensionPoint<KeyedLazyInstanceEP<VirtualFileSystem>>("com.intellij.virtualFileSystem")
        .unregisterExtensions({ _, adapter: ExtensionComponentAdapter ->
                                val application = ApplicationManager.getApplication()
                                // Each adapter is instantiated to read its bean's
                                // implementationClass, and returning false removes only the entry
                                // naming LocalFileSystemImpl.
                                adapter.createInstance<Any>(application)!!.let { instance ->
                                  (instance as KeyedLazyInstanceEP<*>).implementationClass != LocalFileSystemImpl::class.java.name
                                }
                              },
                              false)
    }
  }

  override fun getFileSystemsForProtocol(protocol: String): List<VirtualFileSystem> =
    super.getFileSystemsForProtocol(protocol).let { fulist ->
      when {
        // With two or more candidates, only FsdBasedFileSystem implementations remain; if none
        // qualify, the result is an empty list rather than the unfiltered one.
        fulist.size > 1 -> fulist.filter { it is FsdBasedFileSystem }
        else -> fulist // a single file system is returned unfiltered
      }
    }
}
