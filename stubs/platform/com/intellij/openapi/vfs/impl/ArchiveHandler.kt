// Stands in for the IDE platform: reads the entries of one archive, named by the paths inside it ("" is its root).
package com.intellij.openapi.vfs.impl

import com.intellij.openapi.util.io.FileAttributes

abstract class ArchiveHandler(val path: String) {
  abstract fun getAttributes(relativePath: String): FileAttributes?

  abstract fun list(relativePath: String): Array<String>

  abstract fun contentsToByteArray(relativePath: String): ByteArray
}
