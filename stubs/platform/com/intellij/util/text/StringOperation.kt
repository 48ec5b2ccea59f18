// Stands in for the IDE platform: a replacement of a range of a string.
package com.intellij.util.text

import com.intellij.openapi.util.TextRange

class StringOperation private constructor(val range: TextRange, val replacement: CharSequence) {
  companion object {
    @JvmStatic
    fun replace(startOffset: Int, endOffset: Int, replacement: CharSequence): StringOperation = StringOperation(TextRange(startOffset, endOffset), replacement)
  }
}
