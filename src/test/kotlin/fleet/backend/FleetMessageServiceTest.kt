/*
 * Checks that dialogs shown through MessagesService inside collectDialogOptions are recorded as
 * DaemonApi.DialogInfo entries, and that a replay with preselected choices answers them by
 * position and message. setUp installs a fresh Application and loads every plugin descriptor
 * before each test, so the messages service can be resolved. answered records one dialog and
 * rewrites its main choice, and the tests then replay that record.
 */
package fleet.backend

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.ui.messages.MessagesService
import fleet.protocol.code.daemon.DaemonApi
import host.PluginDescriptorLoader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class FleetMessageServiceTest {
  @BeforeEach
  fun setUp() {
    val application = Application()
    ApplicationManager.setApplication(application)
    PluginDescriptorLoader(application).loadAll()
  }

  /**
   * Both the default and the focused option index are 0 ("Yes"), so a dialog with no recorded
   * answer returns 0.
   */
  private fun ask(message: String): Int =
    MessagesService.getInstance().showMessageDialog(null, null, message, "Rename", arrayOf("Yes", "No"), 0, 0, null, null, false, null)

  private fun answered(message: String, choice: Int): DaemonApi.DialogInfo {
    // single() fails the test unless the block showed exactly one dialog, and the cast assumes
    // that the dialog's only setting is its main choice.
    val recorded = collectDialogOptions { ask(message) }.dialogs.single()
    val setting = recorded.settings.single() as DaemonApi.DialogSetting.MainChoice
    // copy keeps the message and title, so the record still matches the same dialog shown again.
    // Only the chosen index becomes [choice].
    return recorded.copy(settings = listOf(setting.copy(value = listOf(choice))))
  }

  @Test
  fun `a dialog seen before is answered with the client's choice, in order`() {
    val first = answered("Rename the file too?", 1)
    var answers = emptyList<Int>()
    val session = collectDialogOptions(preselectedChoices = listOf(first)) {
      answers = listOf(ask("Rename the file too?"), ask("Rename the file too?"))
    }
    // the second dialog has no recorded answer at its position and gets the default
    assertEquals(listOf(1, 0), answers)
    // Both dialogs are recorded, and the first record is identical to the preselected one, which
    // carries the client's choice 1.
    assertEquals(2, session.dialogs.size)
    assertEquals(first, session.dialogs[0])
  }

  @Test
  fun `another dialog at the recorded position gets the default option`() {
    val recorded = answered("Rename the file too?", 1)
    var answer = -1
    // The recorded answer belongs to another message, so its position alone does not apply it. The
    // default 0 comes back, and the new message is the one recorded.
    val session = collectDialogOptions(preselectedChoices = listOf(recorded)) { answer = ask("Delete the file?") }
    assertEquals(0, answer)
    assertEquals("Delete the file?", session.dialogs.single().message)
  }
}
