// Stands in for the IDE platform: the range of a headless editor that highlighting is restricted to (the callers here hand
// that range to the highlighting run themselves).
package com.intellij.codeInsight.daemon.impl

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.ProperTextRange
import java.util.Collections
import java.util.WeakHashMap

object VisibleHighlightingPassFactory {
  private val visibleRanges = Collections.synchronizedMap(WeakHashMap<Editor, ProperTextRange>())

  @JvmStatic
  fun setVisibleRangeForHeadlessMode(editor: Editor, range: ProperTextRange) {
    visibleRanges[editor] = range
  }
}
