// Stands in for the IDE platform: a file that lives only in memory, with its text, outside any folder.
package com.intellij.testFramework

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream

open class LightVirtualFile @JvmOverloads constructor(
  override val name: String = "",
  private val assignedFileType: FileType? = null,
  open var content: CharSequence = "",
  override val modificationStamp: Long = System.currentTimeMillis(),
) : VirtualFile() {
  constructor(name: String, text: CharSequence) : this(name, null, text)

  override val fileType: FileType get() = assignedFileType ?: FileTypeRegistry.getInstance().getFileTypeByFileName(name)

  override var isWritable: Boolean = true
  override val fileSystem: VirtualFileSystem get() = LightFileSystem
  override val path: String get() = "/$name"
  override val isDirectory: Boolean get() = false
  override val isValid: Boolean get() = true
  override val parent: VirtualFile? get() = null
  override val children: Array<VirtualFile> get() = emptyArray()
  override val timeStamp: Long get() = modificationStamp
  override val length: Long get() = contentsToByteArray().size.toLong()
  override val inputStream: InputStream get() = ByteArrayInputStream(contentsToByteArray())

  override fun contentsToByteArray(): ByteArray = content.toString().toByteArray(charset)

  /**
   * This stub ignores newModificationStamp and newTimeStamp and does not check isWritable, so a
   * write keeps the stamps from construction, unlike the platform's light file, which takes the
   * new modification stamp when the stream closes.
   */
  override fun getOutputStream(requestor: Any?, newModificationStamp: Long, newTimeStamp: Long): OutputStream =
    object : ByteArrayOutputStream() {
      override fun close() {
        content = toString(charset)
      }
    }

  override fun refresh(asynchronous: Boolean, recursive: Boolean, postRunnable: Runnable?) {
    postRunnable?.run()
  }

  /** The file system of the light files: they are found by no path and cannot be moved or copied. */
  private object LightFileSystem : VirtualFileSystem() {
    override val protocol: String get() = "mock"

    override fun findFileByPath(path: String): VirtualFile? = null

    override fun refreshAndFindFileByPath(path: String): VirtualFile? = null

    override fun refresh(asynchronous: Boolean) {}

    private fun unsupported(): Nothing = throw UnsupportedOperationException("A light file is not in a folder")

    override fun deleteFile(requestor: Any?, vFile: VirtualFile) = unsupported()

    override fun moveFile(requestor: Any?, vFile: VirtualFile, newParent: VirtualFile) = unsupported()

    override fun renameFile(requestor: Any?, vFile: VirtualFile, newName: String) = unsupported()

    override fun createChildFile(requestor: Any?, vDir: VirtualFile, fileName: String): VirtualFile = unsupported()

    override fun createChildDirectory(requestor: Any?, vDir: VirtualFile, dirName: String): VirtualFile = unsupported()

    override fun copyFile(requestor: Any?, virtualFile: VirtualFile, newParent: VirtualFile, copyName: String): VirtualFile = unsupported()
  }
}
