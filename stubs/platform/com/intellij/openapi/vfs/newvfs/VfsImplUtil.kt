// Stands in for the IDE platform: keeps one archive handler per archive file.
package com.intellij.openapi.vfs.newvfs

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.impl.ArchiveHandler
import com.intellij.openapi.vfs.impl.jar.JarFileSystemImpl
import java.util.concurrent.ConcurrentHashMap
import java.util.function.Function

object VfsImplUtil {
  private val handlers = ConcurrentHashMap<String, ArchiveHandler>()

  @JvmStatic
  @Suppress("UNCHECKED_CAST")
  fun <T : ArchiveHandler> getHandler(vfs: JarFileSystemImpl, entryFile: VirtualFile, producer: Function<String, out T>): T =
    handlers.computeIfAbsent(vfs.extractLocalPath(entryFile.path)) { producer.apply(it) } as T
}
