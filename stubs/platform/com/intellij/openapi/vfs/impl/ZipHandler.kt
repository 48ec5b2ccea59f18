// Stands in for the IDE platform: the handler of a zip (or jar) archive on the local disk.
package com.intellij.openapi.vfs.impl

import com.intellij.openapi.util.io.FileAttributes
import com.intellij.util.io.ResourceHandle
import java.io.File
import java.io.FileNotFoundException
import java.util.zip.ZipFile

open class ZipHandler(path: String) : ArchiveHandler(path) {
  @Volatile
  private var file: File = File(path)

  fun setFile(file: File) {
    this.file = file
  }

  open fun acquireZipHandle(): ResourceHandle<ZipFile> = ResourceHandle(ZipFile(file))

  /** The entry names of the archive, with the folders that they imply. */
  private fun names(): Map<String, Boolean> = acquireZipHandle().use { handle ->
    val names = mutableMapOf("" to true)
    for (entry in handle.get().entries()) {
      val name = entry.name.trimEnd('/')
      names[name] = entry.isDirectory
      generateSequence(name.substringBeforeLast('/', "")) { it.substringBeforeLast('/', "").takeIf { _ -> it.isNotEmpty() } }
        .forEach { names[it] = true }
    }
    names
  }

  override fun getAttributes(relativePath: String): FileAttributes? {
    // Each call reopens and scans the whole archive, and every entry gets the archive's own
    // modification time; the platform handler caches its entries and keeps each entry's time.
    val isDirectory = names()[relativePath] ?: return null
    val length = if (isDirectory) 0L else acquireZipHandle().use { it.get().getEntry(relativePath)?.size ?: 0L }
    return FileAttributes(isDirectory, false, false, false, length, file.lastModified(), false)
  }

  override fun list(relativePath: String): Array<String> =
    names().keys.filter { it.isNotEmpty() && it.substringBeforeLast('/', "") == relativePath }.map { it.substringAfterLast('/') }.toTypedArray()

  override fun contentsToByteArray(relativePath: String): ByteArray = acquireZipHandle().use { handle ->
    val entry = handle.get().getEntry(relativePath) ?: throw FileNotFoundException("$path!/$relativePath")
    handle.get().getInputStream(entry).use { it.readBytes() }
  }
}
