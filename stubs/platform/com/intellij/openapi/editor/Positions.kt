// Stands in for the IDE platform: positions in an editor by line and column, logical (in the text) and visual (on
// screen); and the screen models of folding and soft wrapping that a headless editor leaves empty.
package com.intellij.openapi.editor

class LogicalPosition(@JvmField val line: Int, @JvmField val column: Int)

class VisualPosition(@JvmField val line: Int, @JvmField val column: Int)

interface FoldRegion : RangeMarker

interface FoldingModel {
  fun getCollapsedRegionAtOffset(offset: Int): FoldRegion?
  fun removeFoldRegion(region: FoldRegion)
  fun getAllFoldRegions(): Array<FoldRegion>
  fun getFoldRegion(startOffset: Int, endOffset: Int): FoldRegion?
  fun addFoldRegion(startOffset: Int, endOffset: Int, placeholderText: String): FoldRegion?
  fun isOffsetCollapsed(offset: Int): Boolean
  fun runBatchFoldingOperation(operation: Runnable, moveCaretFromCollapsedRegion: Boolean)
  fun runBatchFoldingOperation(operation: Runnable, allowMovingCaret: Boolean, keepRelativeCaretPosition: Boolean)
}

interface SoftWrapModel
