// Stands in for the IDE platform: a file or folder of a virtual file system. Changes go through its file system.
package com.intellij.openapi.vfs

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.util.UserDataHolderBase
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset
import java.nio.file.Path

abstract class VirtualFile : UserDataHolderBase() {
  abstract val name: String
  abstract val fileSystem: VirtualFileSystem
  abstract val path: String
  abstract val isWritable: Boolean
  abstract val isDirectory: Boolean
  abstract val isValid: Boolean
  abstract val parent: VirtualFile?
  abstract val children: Array<VirtualFile>
  abstract val timeStamp: Long
  abstract val length: Long
  abstract val inputStream: InputStream

  abstract fun contentsToByteArray(): ByteArray

  abstract fun getOutputStream(requestor: Any?, newModificationStamp: Long, newTimeStamp: Long): OutputStream

  abstract fun refresh(asynchronous: Boolean, recursive: Boolean, postRunnable: Runnable?)

  fun refresh(asynchronous: Boolean, recursive: Boolean) = refresh(asynchronous, recursive, null)

  open val modificationStamp: Long get() = timeStamp

  val url: String get() = VirtualFileManager.constructUrl(fileSystem.protocol, path)

  open val presentableUrl: String get() = path

  open val presentableName: String get() = name

  open val canonicalPath: String? get() = path

  /**
   * A name whose only dot comes first, such as ".gitignore", has no extension here (null), while
   * the platform gives the text after that dot ("gitignore").
   */
  val extension: String? get() = name.lastIndexOf('.').takeIf { it > 0 }?.let { name.substring(it + 1) }

  /**
   * For the same kind of name, such as ".gitignore", the whole name is returned here, while the
   * platform cuts at the dot and gives an empty name.
   */
  val nameWithoutExtension: String get() = name.lastIndexOf('.').takeIf { it > 0 }?.let { name.substring(0, it) } ?: name

  private var explicitCharset: Charset? = null

  var charset: Charset
    get() = explicitCharset ?: Charsets.UTF_8
    set(value) {
      explicitCharset = value
    }

  val isCharsetSet: Boolean get() = explicitCharset != null

  open val fileType: FileType get() = FileTypeRegistry.getInstance().getFileTypeByFile(this)

  open val isInLocalFileSystem: Boolean get() = false

  fun exists(): Boolean = isValid

  open fun findChild(name: String): VirtualFile? = children.firstOrNull { it.name == name }

  fun findFileByRelativePath(relativePath: String): VirtualFile? =
    relativePath.split('/').filter { it.isNotEmpty() && it != "." }.fold(this as VirtualFile?) { dir, part ->
      if (part == "..") dir?.parent else dir?.findChild(part)
    }

  fun getOutputStream(requestor: Any?): OutputStream = getOutputStream(requestor, -1, -1)

  fun setBinaryContent(content: ByteArray) = getOutputStream(null).use { it.write(content) }

  open fun toNioPath(): Path = throw UnsupportedOperationException("$this is not on the local disk")

  fun rename(requestor: Any?, newName: String) = fileSystem.renameFile(requestor, this, newName)

  fun move(requestor: Any?, newParent: VirtualFile) = fileSystem.moveFile(requestor, this, newParent)

  fun copy(requestor: Any?, newParent: VirtualFile, copyName: String): VirtualFile = fileSystem.copyFile(requestor, this, newParent, copyName)

  fun delete(requestor: Any?) = fileSystem.deleteFile(requestor, this)

  fun createChildData(requestor: Any?, name: String): VirtualFile = fileSystem.createChildFile(requestor, this, name)

  fun createChildDirectory(requestor: Any?, name: String): VirtualFile = fileSystem.createChildDirectory(requestor, this, name)

  override fun toString() = "VirtualFile: $presentableUrl"

  companion object {
    const val PROP_NAME = "name"
  }
}
