// Stands in for the IDE platform: named offsets of a completion run in a document; each follows the document's edits.
package com.intellij.codeInsight.completion

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.RangeMarker

class OffsetKey private constructor(val name: String) {
  override fun toString() = name

  companion object {
    @JvmStatic
    fun create(name: String): OffsetKey = OffsetKey(name)
  }
}

class OffsetMap(val document: Document) {
  private val markers = LinkedHashMap<OffsetKey, RangeMarker>()

  /** The key's offset, or -1 when it is not set or its text was removed. */
  fun getOffset(key: OffsetKey): Int = synchronized(markers) { markers[key]?.takeIf { it.isValid }?.startOffset ?: -1 }

  fun addOffset(key: OffsetKey, offset: Int) = synchronized(markers) {
    markers.put(key, document.createRangeMarker(offset, offset))?.dispose()
  }

  fun containsOffset(key: OffsetKey): Boolean = getOffset(key) >= 0

  fun dispose() = synchronized(markers) {
    markers.values.forEach { it.dispose() }
    markers.clear()
  }
}
