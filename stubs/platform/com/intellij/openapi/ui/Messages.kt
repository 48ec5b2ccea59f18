// Stands in for the IDE platform: message dialogs, shown through the MessagesService.
package com.intellij.openapi.ui

import com.intellij.openapi.ui.messages.MessagesService
import javax.swing.Icon

object Messages {
  @JvmStatic
  fun showMessageDialog(message: String?, title: String?, icon: Icon?) {
    MessagesService.getInstance().showMessageDialog(null, null, message, title, arrayOf("OK"), 0, -1, icon, null, false, null)
  }

  @JvmStatic
  fun getInformationIcon(): Icon? = null

  @JvmStatic
  fun getErrorIcon(): Icon? = null
}
