// Stands in for the IDE platform: the file type manager. A file's type is the one an overrider gives, else the one registered for its
// extension, else found from its content: binary when its first bytes hold a zero byte, otherwise text.
package com.intellij.openapi.fileTypes.impl

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.fileTypes.UnknownFileType
import com.intellij.openapi.vfs.VirtualFile
import java.io.IOException

open class FileTypeManagerImpl : FileTypeManager() {
  @Volatile
  private var read: Pair<List<FileTypeBean>, Map<String, FileType>>? = null

  /** The registered types with their extensions, from com.intellij.fileType: read again once a plugin loaded later adds some. */
  private val byExtension: Map<String, FileType>
    get() {
      val beans = FILE_TYPE_EP.extensionList
      read?.let { (readBeans, types) -> if (readBeans == beans) return types }
      return beans.flatMap { bean ->
        val cls = Class.forName(bean.implementationClass!!)
        val type = (bean.fieldName?.let { cls.getField(it).get(null) } ?: ApplicationManager.getApplication().instantiate(cls)) as FileType
        bean.extensions.orEmpty().split(';').filter { it.isNotBlank() }.map { it.trim() to type }
      }.toMap().also { read = beans to it }
    }

  override val registeredFileTypes: Array<FileType>
    get() = (listOf(PlainTextFileType.INSTANCE, UnknownFileType.INSTANCE) + byExtension.values.distinct()).toTypedArray()

  override fun getFileTypeByExtension(extension: String): FileType = byExtension[extension] ?: UnknownFileType.INSTANCE

  override fun getFileTypeByFileName(fileName: String): FileType =
    fileName.substringAfterLast('.', "").let { byExtension[it] } ?: UnknownFileType.INSTANCE

  override fun getFileTypeByFile(file: VirtualFile): FileType {
    OVERRIDER_EP.extensionList.firstNotNullOfOrNull { it.getOverriddenFileType(file) }?.let { return it }
    val byName = getFileTypeByFileName(file.name)
    if (byName != UnknownFileType.INSTANCE || file.isDirectory) return byName
    return internalContinueToDetectFileTypeByFile(file, null, null)
  }

  /** Finds the type of a file whose name tells nothing from its content (read from the file when not given). */
  protected open fun internalContinueToDetectFileTypeByFile(file: VirtualFile, content: ByteArray?, fileTypeByName: FileType?): FileType {
    val head = content ?: try {
      file.inputStream.use { it.readNBytes(1024) }
    }
    catch (e: IOException) {
      ByteArray(0)
    }
    return fileTypeByName ?: if (head.contains(0)) UnknownFileType.INSTANCE else PlainTextFileType.INSTANCE
  }

  private companion object {
    val OVERRIDER_EP = ExtensionPointName.create<FileTypeOverrider>("com.intellij.fileTypeOverrider")
    val FILE_TYPE_EP = ExtensionPointName.create<FileTypeBean>("com.intellij.fileType")
  }
}
