/*
 * Checks that editor hints shown through the platform's hint manager are captured by the current
 * dialog session, and that showing one with no session open throws IllegalStateException.
 */
package fleet.backend.ui.popups

import com.intellij.codeInsight.hint.HintManager
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.impl.ImaginaryEditor
import fleet.backend.collectDialogOptions
import fleet.protocol.code.daemon.DaemonApi
import host.PluginDescriptorLoader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class FleetHintManagerTest {
  @BeforeEach
  fun setUp() {
    val application = Application()
    ApplicationManager.setApplication(application)
    PluginDescriptorLoader(application).loadAll()
  }

  @Test
  fun `a hint goes to the dialog session, and fails with none open`() {
    val editor = ImaginaryEditor(null, EditorFactory.getInstance().createDocument("text"))
    // The session collects what the block shows, so the hint can be read from it afterwards.
    val session = collectDialogOptions {
      HintManager.getInstance().showErrorHint(editor, "Cannot rename", HintManager.ABOVE)
    }
    // The error hint is recorded with its text and with true.
    assertEquals(DaemonApi.EditorHint("Cannot rename", true), session.lastHint)
    assertThrows<IllegalStateException> { HintManager.getInstance().showInformationHint(editor, "Renamed") }
  }
}
