// Stands in for the IDE platform: a range of a document that follows its changes; it turns invalid when a change cuts across it.
package com.intellij.openapi.editor

import com.intellij.openapi.util.Segment
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolder

interface RangeMarker : UserDataHolder, Segment {
  val document: Document
  override val startOffset: Int
  override val endOffset: Int
  val isValid: Boolean
  var isGreedyToLeft: Boolean
  var isGreedyToRight: Boolean

  val textRange: TextRange get() = TextRange(startOffset, endOffset)

  fun dispose()
}
