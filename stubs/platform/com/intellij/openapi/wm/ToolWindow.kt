// Stands in for the IDE platform: the tool windows of a project (registered at com.intellij.toolWindow with a factory that
// fills them): each holds contents; showing one puts its selected content in a frame of its own.
package com.intellij.openapi.wm

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.ui.content.ContentManager
import java.awt.Dimension
import java.awt.GraphicsEnvironment
import javax.swing.JFrame
import javax.swing.WindowConstants

interface ToolWindowFactory {
  fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
}

class ToolWindowEP {
  @JvmField
  var id: String? = null

  @JvmField
  var factoryClass: String? = null

  @JvmField
  var anchor: String? = null
}

class ToolWindow(val id: String, val project: Project) {
  val contentManager = ContentManager()
  private var frame: JFrame? = null

  val isVisible: Boolean get() = frame?.isVisible == true

  /** Shows the selected content in a frame (when a display is there) and runs the callback. */
  @JvmOverloads
  fun show(runnable: Runnable? = null) {
    ApplicationManager.getApplication().invokeLater {
      if (!GraphicsEnvironment.isHeadless()) {
        val window = frame ?: JFrame("$id - ${project.name}").also {
          it.defaultCloseOperation = WindowConstants.HIDE_ON_CLOSE
          it.size = Dimension(900, 400)
          frame = it
        }
        window.contentPane.removeAll()
        contentManager.selectedContent?.let { window.contentPane.add(it.component) }
        window.revalidate()
        window.isVisible = true
      }
      runnable?.run()
    }
  }

  fun hide() {
    ApplicationManager.getApplication().invokeLater { frame?.isVisible = false }
  }
}

class ToolWindowManager(private val project: Project) {
  private val windows = HashMap<String, ToolWindow>()

  /** The registered tool window of that id, filled by its factory on first request. */
  @Synchronized
  fun getToolWindow(id: String?): ToolWindow? {
    windows[id]?.let { return it }
    val ep = EP_NAME.extensionList.firstOrNull { it.id == id } ?: return null
    val window = ToolWindow(id!!, project)
    windows[id] = window
    (ep.factoryClass?.let { ApplicationManager.getApplication().instantiate(it) } as? ToolWindowFactory)?.createToolWindowContent(project, window)
    return window
  }

  companion object {
    private val EP_NAME = ExtensionPointName.create<ToolWindowEP>("com.intellij.toolWindow")

    @JvmStatic
    fun getInstance(project: Project): ToolWindowManager = project.getService(ToolWindowManager::class.java)
  }
}
