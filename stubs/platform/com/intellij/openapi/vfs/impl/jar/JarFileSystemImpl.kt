// Stands in for the IDE platform: the "jar" file system: the entries of archives, at "<archive path>!/<path in it>"; read-only.
package com.intellij.openapi.vfs.impl.jar

import com.intellij.openapi.util.io.FileAttributes
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.openapi.vfs.impl.ArchiveHandler
import com.intellij.openapi.vfs.impl.ZipHandler
import com.intellij.openapi.vfs.newvfs.VfsImplUtil
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

open class JarFileSystemImpl : VirtualFileSystem() {
  override val protocol: String get() = PROTOCOL

  override val isReadOnly: Boolean get() = true

  open fun getHandler(entryFile: VirtualFile): ArchiveHandler = VfsImplUtil.getHandler(this, entryFile) { ZipHandler(it) }

  open fun getAttributes(file: VirtualFile): FileAttributes? = getHandler(file).getAttributes(entryPath(file.path))

  fun extractLocalPath(rootPath: String): String = rootPath.substringBefore(SEPARATOR)

  private fun entryPath(path: String): String = path.substringAfter(SEPARATOR, "").trim('/')

  fun getRootByEntry(entryFile: VirtualFile): VirtualFile? = findFileByPath(extractLocalPath(entryFile.path) + SEPARATOR)

  override fun findFileByPath(path: String): VirtualFile? =
    Entry(extractLocalPath(path), entryPath(path)).takeIf { runCatching { getAttributes(it) }.getOrNull() != null }

  /**
   * Nothing is refreshed before the lookup, and refresh below does nothing; the platform re-reads
   * changed archives first.
   */
  override fun refreshAndFindFileByPath(path: String): VirtualFile? = findFileByPath(path)

  override fun refresh(asynchronous: Boolean) {}

  private fun readOnly(): Nothing = throw IOException("The jar file system is read-only")

  override fun deleteFile(requestor: Any?, vFile: VirtualFile) = readOnly()

  override fun moveFile(requestor: Any?, vFile: VirtualFile, newParent: VirtualFile) = readOnly()

  override fun renameFile(requestor: Any?, vFile: VirtualFile, newName: String) = readOnly()

  override fun createChildFile(requestor: Any?, vDir: VirtualFile, fileName: String): VirtualFile = readOnly()

  override fun createChildDirectory(requestor: Any?, vDir: VirtualFile, dirName: String): VirtualFile = readOnly()

  override fun copyFile(requestor: Any?, virtualFile: VirtualFile, newParent: VirtualFile, copyName: String): VirtualFile = readOnly()

  private inner class Entry(private val archivePath: String, private val entryPath: String) : VirtualFile() {
    override val name: String get() = if (entryPath.isEmpty()) archivePath.substringAfterLast('/') else entryPath.substringAfterLast('/')
    override val fileSystem: VirtualFileSystem get() = this@JarFileSystemImpl
    override val path: String get() = "$archivePath$SEPARATOR$entryPath"
    override val isWritable: Boolean get() = false
    override val isDirectory: Boolean get() = getAttributes(this)?.isDirectory == true
    override val isValid: Boolean get() = getAttributes(this) != null
    override val parent: VirtualFile? get() = if (entryPath.isEmpty()) null else Entry(archivePath, entryPath.substringBeforeLast('/', ""))
    override val children: Array<VirtualFile>
      get() = getHandler(this).list(entryPath).map { Entry(archivePath, if (entryPath.isEmpty()) it else "$entryPath/$it") as VirtualFile }.toTypedArray()
    override val timeStamp: Long get() = getAttributes(this)?.lastModified ?: -1
    override val length: Long get() = getAttributes(this)?.length ?: 0
    override val inputStream: InputStream get() = ByteArrayInputStream(contentsToByteArray())

    override fun contentsToByteArray(): ByteArray = getHandler(this).contentsToByteArray(entryPath)

    override fun getOutputStream(requestor: Any?, newModificationStamp: Long, newTimeStamp: Long): OutputStream = readOnly()

    override fun refresh(asynchronous: Boolean, recursive: Boolean, postRunnable: Runnable?) {
      postRunnable?.run()
    }

    // Each lookup builds a new Entry and each property asks the handler again, so two entries are
    // equal when their paths are; the platform keeps one file object per path.
    override fun equals(other: Any?): Boolean = other is Entry && other.path == path

    override fun hashCode(): Int = path.hashCode()
  }

  companion object {
    const val PROTOCOL: String = "jar"
    const val SEPARATOR: String = "!/"
  }
}
