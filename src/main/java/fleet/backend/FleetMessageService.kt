/*
 * Answers message dialogs without showing them while a save session is open, replaying saved
 * answers where they match. Only the last entry in sessions is used: each dialog is recorded in
 * its dialogs list, whose size picks the saved entry to compare against. With no session, the
 * normal dialog from the superclass is shown.
 */
package fleet.backend

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DoNotAskOption
import com.intellij.openapi.ui.messages.MessagesService
import com.intellij.ui.messages.MessagesServiceImpl
import fleet.backend.ui.stringTargetPresentation
import fleet.protocol.code.daemon.DaemonApi
import fleet.protocol.code.daemon.sameDialogAs
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import java.awt.Component
import javax.swing.Icon

internal class FleetMessageService : MessagesServiceImpl() {
  /**
   * Callers must add a session before the dialogs they want captured; with an empty list nothing
   * is recorded.
   */
  val sessions = mutableListOf<DialogSaveSession>()

  override fun showMessageDialog(project: Project?, parentComponent: Component?, message: String?, title: String?, options: Array<out String>, defaultOptionIndex: Int, focusedOptionIndex: Int, icon: Icon?, doNotAskOption: DoNotAskOption?, alwaysUseIdeaUI: Boolean, helpId: String?): Int {
    logger.info("Not showing a modal dialog to a remote client; Title: ${title}; Message: ${message}; Options: ${options.joinToString()}")
    val replayedChoice = sessions.lastOrNull()
    when {
      replayedChoice != null -> {
        val t = title ?: ""
        val stringPresentationChoices = options.map { stringTargetPresentation(it) }
        // The comparison with a saved entry uses the title, default index and string form of each
        // option.
        val mainChoice = DaemonApi.DialogSetting.MainChoice(t, defaultOptionIndex, stringPresentationChoices)
        val dialogInfo = DaemonApi.DialogInfo(message, title, listOf(mainChoice))
        // A recorded dialog at the same position is answered with its saved choice if it matches this one
        val preselectedDialogInfo = replayedChoice.preselectedChoices.getOrNull(replayedChoice.dialogs.size)
        val userAllowedDialogInfoReuse = preselectedDialogInfo != null && preselectedDialogInfo.sameDialogAs(dialogInfo)
        if (preselectedDialogInfo != null && userAllowedDialogInfoReuse) {
          // Recording the saved entry moves the position on, so with one dialog already recorded
          // the next call checks preselectedChoices[1].
          replayedChoice.dialogs.add(preselectedDialogInfo)
          // single() throws unless the saved entry holds exactly one setting and one value, and
          // the cast throws unless that setting is a MainChoice.
          val preselectedSetting = preselectedDialogInfo.settings.single()
          val preselectedChoice = preselectedSetting as DaemonApi.DialogSetting.MainChoice
          val optionIndex = preselectedChoice.value.single()
          return optionIndex.toInt()
        }
        // With no matching saved entry, the dialog is recorded and answered with its default
        // index, unasked.
        replayedChoice.dialogs.add(dialogInfo)
        return defaultOptionIndex
      }
      else -> {
        return super.showMessageDialog(project, parentComponent, message, title, options, defaultOptionIndex, focusedOptionIndex, icon, doNotAskOption, alwaysUseIdeaUI, helpId)
      }
    }
  }

  companion object {
    /**
     * Throws ClassCastException if another MessagesService implementation is registered.
     */
    fun getInstance(): FleetMessageService = MessagesService.getInstance() as FleetMessageService
    val logger: KLogger = KLoggers.logger(FleetMessageService::class)
  }
}
