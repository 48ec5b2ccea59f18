// Stands in for the IDE platform: the application service that shows hints in editors.
package com.intellij.codeInsight.hint

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.ui.awt.RelativePoint
import javax.swing.JComponent
import javax.swing.event.HyperlinkListener

abstract class HintManager {
  abstract fun showErrorHint(editor: Editor, text: String)

  abstract fun showErrorHint(editor: Editor, text: String, position: Short)

  abstract fun showErrorHint(editor: Editor, hintText: String, offset1: Int, offset2: Int, constraint: Short, flags: Int, timeout: Int)

  abstract fun showInformationHint(editor: Editor, text: String)

  abstract fun showInformationHint(editor: Editor, text: String, position: Short)

  abstract fun showInformationHint(editor: Editor, text: String, listener: HyperlinkListener?)

  abstract fun showInformationHint(editor: Editor, component: JComponent)

  abstract fun showInformationHint(editor: Editor, component: JComponent, onHintHidden: Runnable?)

  abstract fun showHint(component: JComponent, p: RelativePoint, flags: Int, timeout: Int)

  abstract fun showHint(component: JComponent, p: RelativePoint, flags: Int, timeout: Int, onHintHidden: Runnable?)

  abstract fun showQuestionHint(editor: Editor, hintText: String, offset1: Int, offset2: Int, action: QuestionAction)

  abstract fun hideHints(mask: Int, onlyOne: Boolean, editorChanged: Boolean): Boolean

  abstract fun hideAllHints()

  abstract fun hasShownHintsThatWillHideByOtherHint(willShowTooltip: Boolean): Boolean

  abstract fun setRequestFocusForNextHint(requestFocus: Boolean)

  /**
   * Only ABOVE and UNDER are declared here, with the platform's values; the platform's HintManager
   * also has further positions such as LEFT and RIGHT, and hint flags such as HIDE_BY_ANY_KEY.
   */
  companion object {
    const val ABOVE: Short = 1
    const val UNDER: Short = 2

    @JvmStatic
    fun getInstance(): HintManager = ApplicationManager.getApplication().getService(HintManager::class.java)
  }
}
