// Stands in for the IDE platform: a file that lives only in memory, with its bytes as they are, outside any folder.
package com.intellij.testFramework

open class BinaryLightVirtualFile(name: String, private val bytes: ByteArray) : LightVirtualFile(name) {
  override fun contentsToByteArray(): ByteArray = bytes
}
