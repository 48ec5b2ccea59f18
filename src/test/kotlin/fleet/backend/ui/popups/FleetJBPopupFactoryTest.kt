/*
 * Shows a yes or no confirmation through the platform popup factory inside dialog sessions, and
 * records in answers which callback ran. The first session answers with the preselected option, a
 * later one is replayed with the client's choice, and without a session no callback runs at all.
 */
package fleet.backend.ui.popups

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.ui.popup.JBPopupFactory
import fleet.backend.collectDialogOptions
import fleet.protocol.code.daemon.DaemonApi
import host.PluginDescriptorLoader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class FleetJBPopupFactoryTest {
  private val answers = mutableListOf<String>()

  @BeforeEach
  fun setUp() {
    val application = Application()
    ApplicationManager.setApplication(application)
    PluginDescriptorLoader(application).loadAll()
  }

  private fun confirm() =
    JBPopupFactory.getInstance().createConfirmation("Delete the file?", "Delete", "Keep", { answers += "yes" }, { answers += "no" }, 0)
      .showInFocusCenter()

  @Test
  fun `a confirmation is answered with the preselected option, then with the client's choice`() {
    // With no choices given, the session answers with the preselected Delete, which adds yes.
    val first = collectDialogOptions { confirm() }.dialogs.single()
    val setting = first.settings.single() as DaemonApi.DialogSetting.MainChoice
    assertEquals(listOf("Delete", "Keep"), setting.choices.map { it.presentableText })
    // Index 1 picks Keep, so the replayed dialog adds no.
    val kept = first.copy(settings = listOf(setting.copy(value = listOf(1))))
    collectDialogOptions(preselectedChoices = listOf(kept)) { confirm() }
    assertEquals(listOf("yes", "no"), answers)
    // without a yes callback, the chosen yes runs nothing
    collectDialogOptions {
      JBPopupFactory.getInstance().createConfirmation("Delete the file?", "Delete", "Keep", null, { answers += "no" }, 0).showInFocusCenter()
    }
    assertEquals(listOf("yes", "no"), answers)
  }

  @Test
  fun `with no dialog session the popup closes without a choice`() {
    confirm()
    // Neither callback ran, since no session was there to answer.
    assertEquals(emptyList<String>(), answers)
  }
}
