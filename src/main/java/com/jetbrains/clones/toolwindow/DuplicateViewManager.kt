/*
 * A per-project service that fills the Duplicates tool window with one clone at a time. The
 * factory shows a hint until the first clone arrives. showClonesData lists the main fragment
 * first, then its duplicates, linked to a new diff panel, puts both in a split pane and replaces
 * whatever the window held. The list and diff panel are disposed together with the content that
 * holds them.
 */
package com.jetbrains.clones.toolwindow

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.content.ContentFactory
import com.jetbrains.clones.configuration.DuplicatesBundle
import com.jetbrains.clones.structures.TextClone
import javax.swing.JSplitPane
import javax.swing.SwingConstants

/**
 * Shows a clone in the Duplicates tool window: the list of its fragments beside the comparison of two of them. Each clone
 * shown replaces the one before.
 */
class DuplicateViewManager(private val project: Project) {
  /** Fills the tool window, before any clone is shown, with a hint. */
  class Factory : ToolWindowFactory {
    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
      val hint = JBLabel(DuplicatesBundle.getMessage("duplicate.toolwindow.empty")).apply { horizontalAlignment = SwingConstants.CENTER }
      toolWindow.contentManager.addContent(ContentFactory.getInstance().createContent(hint, null, false))
    }
  }

  fun showClonesData(clone: TextClone) {
    // Does nothing when no tool window with this id is registered for the project.
    val toolWindow = ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW_ID) ?: return
    val diffController = DiffController(project)
    val list = DuplicatesList(listOf(clone.main) + clone.duplicates, diffController)
    // When the pane is resized, the list gets 30% of the extra width and the diff panel gets the
    // rest.
    val split = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, JBScrollPane(list), diffController.component).apply { resizeWeight = 0.3 }
    // The title uses the main fragment's first and last line numbers, counted from 1, together
    // with its file name.
    val title = DuplicatesBundle.getMessage("duplicate.toolwindow.content", clone.main.lines.first, clone.main.lines.last,
                                            clone.main.file.presentableName)
    val content = ContentFactory.getInstance().createContent(split, title, false)
    content.disposer = Disposable {
      Disposer.dispose(list)
      Disposer.dispose(diffController)
    }
    // Removing with true disposes the old content, which runs its disposer and frees the previous
    // list and diff panel.
    toolWindow.contentManager.removeAllContents(true)
    toolWindow.contentManager.addContent(content)
    toolWindow.contentManager.setSelectedContent(content)
    toolWindow.show()
  }

  companion object {
    const val TOOL_WINDOW_ID = "Duplicates"

    @JvmStatic
    fun getInstance(project: Project): DuplicateViewManager = project.getService(DuplicateViewManager::class.java)
  }
}
