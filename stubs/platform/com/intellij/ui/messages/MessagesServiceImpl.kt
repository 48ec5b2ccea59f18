// Stands in for the IDE platform: the message dialogs of a headless application: the message goes to the error stream and the default option is chosen.
package com.intellij.ui.messages

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DoNotAskOption
import com.intellij.openapi.ui.messages.MessagesService
import java.awt.Component
import javax.swing.Icon

open class MessagesServiceImpl : MessagesService {
  override fun showMessageDialog(project: Project?, parentComponent: Component?, message: String?, title: String?, options: Array<out String>,
                                 defaultOptionIndex: Int, focusedOptionIndex: Int, icon: Icon?, doNotAskOption: DoNotAskOption?,
                                 alwaysUseIdeaUI: Boolean, helpId: String?): Int {
    System.err.println("$title: $message [${options.joinToString()}]")
    return defaultOptionIndex
  }
}
