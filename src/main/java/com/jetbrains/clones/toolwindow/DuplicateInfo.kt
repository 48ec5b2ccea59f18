package com.jetbrains.clones.toolwindow

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.RangeMarker

/**
 * A row of the duplicates list: the fragment's range, which follows edits, and its description.
 */
class DuplicateInfo(val range: RangeMarker, val description: String) : Disposable {
  override fun dispose() = range.dispose()
}
