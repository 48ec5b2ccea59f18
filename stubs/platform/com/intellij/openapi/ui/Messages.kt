// Stands in for the IDE platform: message dialogs; a headless application writes the message to the error stream.
package com.intellij.openapi.ui

import javax.swing.Icon

object Messages {
  @JvmStatic
  fun showMessageDialog(message: String?, title: String?, icon: Icon?) {
    System.err.println("$title: $message")
  }

  @JvmStatic
  fun getInformationIcon(): Icon? = null

  @JvmStatic
  fun getErrorIcon(): Icon? = null
}
