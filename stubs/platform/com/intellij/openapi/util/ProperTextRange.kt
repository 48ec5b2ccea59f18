// Stands in for the IDE platform: a text range whose start is not after its end.
package com.intellij.openapi.util

class ProperTextRange(startOffset: Int, endOffset: Int) : TextRange(startOffset, endOffset) {
  init {
    require(startOffset in 0..endOffset) { "Invalid range ($startOffset,$endOffset)" }
  }

  companion object {
    @JvmStatic
    fun create(range: TextRange) = ProperTextRange(range.startOffset, range.endOffset)
  }
}
