/*
 * Shows a list of duplicate text fragments, one row for each fragment whose file has a document.
 * Each row can be sent to the left or right side of a diff controller, or opened in the editor.
 * Construction turns fragments into DuplicateInfo items whose range markers are registered for
 * disposal with the list, then selects the first two rows as the diff pair. One shared RowPanel
 * draws every row. The mouse listeners store the hovered row and its cell-relative point for the
 * renderer, and clicks are tested against that panel's button bounds from its last layout. One
 * navigator is for the initial pair and the other is for double-click or Enter navigation.
 */
package com.jetbrains.clones.toolwindow

import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.io.FileUtil
import com.intellij.ui.components.JBList
import com.intellij.util.ui.UIUtil
import com.jetbrains.clones.configuration.DuplicatesBundle
import com.jetbrains.clones.structures.TextFragment
import java.awt.Point
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionAdapter
import java.io.File
import javax.swing.ListCellRenderer
import javax.swing.ListSelectionModel

internal class DuplicatesList(duplicates: List<TextFragment>, private val diffController: DiffController) :
  JBList<DuplicateInfo>(), Disposable {

  private val rowPanel = RowPanel()
  private var mouseRow: Int? = null
  private var mouseRowPosition: Point? = null

  private val mainFragmentHighlighter = DuplicateNavigator(diffController.project)
  private val navigatedFragmentHighlighter = DuplicateNavigator(diffController.project)

  init {
    // Full paths are shown only when two different files share a presentable name: a/Foo.kt and
    // b/Foo.kt give 2 paths but 1 name.
    val fileNamesSize = duplicates.distinctBy { it.file.path }.size
    val presentableNamesSize = duplicates.distinctBy { it.file.presentableName }.size
    val showFullPath = fileNamesSize != presentableNamesSize

    // mapNotNull drops fragments without a document, so row indices need not match indices in
    // duplicates.
    val infoList = duplicates.mapNotNull { createDuplicateInfo(it, showFullPath) }
    model = JBList.createDefaultListModel(infoList)

    addMouseListener(object: MouseAdapter() {
      override fun mousePressed(e: MouseEvent) {
        val row = locationToIndex(e.point)
        if (row < 0) return
        // A double click only navigates and returns before the button hit-test runs.
        if (e.clickCount == 2) {
          navigatedFragmentHighlighter.highlightAndNavigate(model.getElementAt(row).range)
          return
        }

        // Button bounds are relative to the row panel, so a press at (30, 75) in a row starting at
        // (0, 60) is tested as (30, 15).
        val cellPosition = e.point.toCellPoint(row)
        val duplicate = model.getElementAt(row)
        if (rowPanel.leftButton.bounds.contains(cellPosition))
          diffController.setLeft(duplicate.range, duplicate.description)
        if (rowPanel.rightButton.bounds.contains(cellPosition))
          diffController.setRight(duplicate.range, duplicate.description)
        // Repainting lets the renderer pick up the controller's new left and right ranges for the
        // icons.
        repaint()
      }

      override fun mouseExited(e: MouseEvent?) {
        // Clearing the hover state stops a button from staying lit after the pointer leaves the
        // list.
        mouseRow = null
        mouseRowPosition = null
        repaint()
      }
    })

    addMouseMotionListener(object : MouseMotionAdapter() {
      override fun mouseMoved(e: MouseEvent) {
        val row = locationToIndex(e.point)
        if (row < 0) return
        mouseRow = row
        mouseRowPosition = e.point.toCellPoint(row)
        repaint()
      }
    })

    addKeyListener(object: KeyAdapter() {
      override fun keyPressed(e: KeyEvent) {
        if (e.keyCode == KeyEvent.VK_ENTER) {
          // selectedValue is null when no row is selected, so the navigator may receive a null
          // range.
          navigatedFragmentHighlighter.highlightAndNavigate(selectedValue?.range)
        }
      }
    })

    selectionMode = ListSelectionModel.SINGLE_SELECTION

    // Selects the left row, highlights it with the main navigator and loads both rows into the
    // diff.
    fun setPair(left: Int, right: Int) {
      selectedIndex = left
      val leftDuplicate = model.getElementAt(left)
      val rightDuplicate = model.getElementAt(right)
      mainFragmentHighlighter.highlightAndNavigate(leftDuplicate.range)
      diffController.setLeft(leftDuplicate.range, leftDuplicate.description)
      diffController.setRight(rightDuplicate.range, rightDuplicate.description)
    }

    // A pair needs two rows, so with zero or one row nothing is preselected.
    if (model.size >= 2) {
      setPair(0, 1)
    }
  }

  private fun createDuplicateInfo(duplicate: TextFragment, showFullPath: Boolean): DuplicateInfo? {
    val document = FileDocumentManager.getInstance().getDocument(duplicate.file) ?: return null
    // The range marker follows later edits to the document, so the row's range stays current.
    val rangeMarker = document.createRangeMarker(duplicate.range)
    val firstLine = document.getLineNumber(duplicate.range.startOffset)
    val lastLine = document.getLineNumber(duplicate.range.endOffset)
    val fileName = if (showFullPath) duplicate.file.path.toRelativePath(diffController.project.basePath) else duplicate.file.presentableName
    return DuplicateInfo(rangeMarker, DuplicatesBundle.getMessage("duplicate.toolwindow.duplicate", firstLine + 1, lastLine + 1, fileName))
      .also { Disposer.register(this, it) }
  }

  private fun String?.toRelativePath(basePath: String?): String? {
    if (this == null || basePath == null) return this
    // If there is no path, no base path, or no relative form, the input comes back unchanged.
    return FileUtil.getRelativePath(File(basePath), File(this)) ?: this
  }

  private fun Point.toCellPoint(row: Int): Point {
    val cellPosition = indexToLocation(row)
    return Point(x - cellPosition.x, y - cellPosition.y)
  }

  override fun getCellRenderer(): ListCellRenderer<in DuplicateInfo> {
    // Every call reuses and returns the same rowPanel, so each field must be set again for each
    // row. An arrow is bright when that side of the diff holds this row's range, and grayed
    // otherwise.
    return ListCellRenderer { list, duplicate, index, isSelected, cellHasFocus ->
      rowPanel.label.text = duplicate.description

      rowPanel.leftButton.icon = if (diffController.leftRange == duplicate.range)
        AllIcons.Duplicates.SendToTheLeft else AllIcons.Duplicates.SendToTheLeftGrayed
      rowPanel.rightButton.icon = if (diffController.rightRange == duplicate.range)
        AllIcons.Duplicates.SendToTheRight else AllIcons.Duplicates.SendToTheRightGrayed

      // Hovering brightens a button only in the row under the pointer.
      if (mouseRow == index && mouseRowPosition != null) {
        if (rowPanel.leftButton.bounds.contains(mouseRowPosition)) {
          rowPanel.leftButton.icon = AllIcons.Duplicates.SendToTheLeft
        }
        if (rowPanel.rightButton.bounds.contains(mouseRowPosition)) {
          rowPanel.rightButton.icon = AllIcons.Duplicates.SendToTheRight
        }
      }

      UIUtil.changeBackGround(rowPanel, UIUtil.getListBackground(isSelected, cellHasFocus))
      rowPanel.label.foreground = UIUtil.getListForeground(isSelected, cellHasFocus)

      rowPanel
    }
  }

  override fun dispose() {
    // The navigators are not registered with Disposer here, so they are disposed explicitly.
    Disposer.dispose(mainFragmentHighlighter)
    Disposer.dispose(navigatedFragmentHighlighter)
  }
}
