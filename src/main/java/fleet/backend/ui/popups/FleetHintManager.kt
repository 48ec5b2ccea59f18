/*
 * Routes editor hint requests to the newest DialogSaveSession held by FleetMessageService instead
 * of showing them in a popup. Each text-based error or information overload reduces to one of two
 * base methods, which wrap the text in an EditorHint and pass it to that session's setLastHint.
 * Hide queries answer false.
 */
package fleet.backend.ui.popups

import com.intellij.codeInsight.hint.HintManager
import com.intellij.codeInsight.hint.QuestionAction
import com.intellij.openapi.editor.Editor
import com.intellij.ui.awt.RelativePoint

import fleet.backend.DialogSaveSession
import fleet.backend.FleetMessageService
import fleet.protocol.code.daemon.DaemonApi.EditorHint

import javax.swing.JComponent
import javax.swing.event.HyperlinkListener

import org.jetbrains.annotations.Nls

/**
 * Hint manager that passes error and information hints to the latest dialog session of [FleetMessageService].
 */
internal class FleetHintManager : HintManager() {
  /**
   * Takes the last session in the service's list. If the list is empty, it logs an error when
   * error logging is enabled and then throws IllegalStateException through error(). Every text
   * hint therefore needs an open session.
   */
  private fun currentDialogSession(): DialogSaveSession {
    return FleetMessageService.getInstance().sessions.lastOrNull()
           ?: run {
             val logger = FleetMessageService.logger
             if (logger.isErrorEnabled)
               logger.error("Tried to show hint, but no dialog session present in FleetMessageService")
             error("no dialog session present in FleetMessageService")
           }
  }

  override fun showErrorHint(editor: Editor, text: String) {
    // The editor argument is not used; only the text and the flag set to true reach the session.
    currentDialogSession().setLastHint(EditorHint(text, true))
  }

  /**
   * The position is dropped, so this behaves exactly like the two-argument error hint.
   */
  override fun showErrorHint(editor: Editor, text: @Nls(capitalization = Nls.Capitalization.Sentence) String, position: Short) {
    showErrorHint(editor, text)
  }

  /**
   * Offsets, constraint, flags and timeout are all ignored; only the hint text is forwarded.
   */
  override fun showErrorHint(
    editor: Editor, hintText: @Nls(capitalization = Nls.Capitalization.Sentence) String,
    offset1: Int, offset2: Int,
    constraint: Short, flags: Int, timeout: Int,
  ) {
    showErrorHint(editor, hintText)
  }

  override fun showInformationHint(editor: Editor, text: @Nls(capitalization = Nls.Capitalization.Sentence) String) {
    // Information hints are also marked important, so the session gets the same EditorHint shape
    // as for error hints.
    currentDialogSession().setLastHint(EditorHint(text, isImportant = true))
  }

  override fun showInformationHint(editor: Editor, text: @Nls(capitalization = Nls.Capitalization.Sentence) String, position: Short) {
    showInformationHint(editor, text)
  }

  /**
   * The hyperlink listener is discarded, so links in the text get no handler here.
   */
  override fun showInformationHint(editor: Editor, text: @Nls(capitalization = Nls.Capitalization.Sentence) String,
                                   listener: HyperlinkListener?) {
    showInformationHint(editor, text)
  }

  override fun showInformationHint(editor: Editor, component: JComponent) {
    showInformationHint(editor, component, null)
  }

  override fun showInformationHint(editor: Editor, component: JComponent, onHintHidden: Runnable?) {
    TODO("Not yet implemented")
  }

  override fun showHint(component: JComponent, p: RelativePoint, flags: Int, timeout: Int) {
    TODO("Not yet implemented")
  }

  override fun showHint(component: JComponent, p: RelativePoint, flags: Int, timeout: Int, onHintHidden: Runnable?) {
    TODO("Not yet implemented")
  }

  override fun showQuestionHint(
    editor: Editor,
    hintText: @Nls(capitalization = Nls.Capitalization.Sentence) String,
    offset1: Int,
    offset2: Int,
    action: QuestionAction,
  ) {
    TODO("Not yet implemented")
  }

  /**
   * Always reports that nothing was hidden, since this class keeps no hints of its own.
   */
  override fun hideHints(mask: Int, onlyOne: Boolean, editorChanged: Boolean): Boolean {
    return false
  }

  override fun hideAllHints() {
  }

  override fun hasShownHintsThatWillHideByOtherHint(willShowTooltip: Boolean): Boolean {
    return false
  }

  override fun setRequestFocusForNextHint(requestFocus: Boolean) {
    TODO("Not yet implemented")
  }
}
