// Stands in for the IDE platform: the application's code insight settings.
package com.intellij.codeInsight

import com.intellij.openapi.application.ApplicationManager

class CodeInsightSettings {
  @JvmField
  var AUTO_POPUP_PARAMETER_INFO: Boolean = true

  companion object {
    @JvmStatic
    fun getInstance(): CodeInsightSettings = ApplicationManager.getApplication().getService(CodeInsightSettings::class.java)
  }
}
