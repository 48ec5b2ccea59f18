// Stands in for the IDE platform: a range of offsets (a text range, a range marker).
package com.intellij.openapi.util

interface Segment {
  val startOffset: Int
  val endOffset: Int

  companion object {
    @JvmField
    val BY_START_OFFSET_THEN_END_OFFSET: Comparator<Segment> = compareBy<Segment> { it.startOffset }.thenBy { it.endOffset }
  }
}
