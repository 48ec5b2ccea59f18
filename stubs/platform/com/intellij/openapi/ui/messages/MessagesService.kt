// Stands in for the IDE platform: the application service that shows message dialogs.
package com.intellij.openapi.ui.messages

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DoNotAskOption
import java.awt.Component
import javax.swing.Icon

interface MessagesService {
  /** Shows a dialog with [options] and returns the index of the chosen one. */
  fun showMessageDialog(project: Project?, parentComponent: Component?, message: String?, title: String?, options: Array<out String>,
                        defaultOptionIndex: Int, focusedOptionIndex: Int, icon: Icon?, doNotAskOption: DoNotAskOption?,
                        alwaysUseIdeaUI: Boolean, helpId: String?): Int

  companion object {
    @JvmStatic
    fun getInstance(): MessagesService = ApplicationManager.getApplication().getService(MessagesService::class.java)
  }
}
