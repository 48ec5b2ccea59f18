/*
 * Checks DialogInfo.sameDialogAs. Two dialogs match when message, title and the main choice's
 * default agree, whatever entry was chosen, and do not match when the title or the default
 * differs.
 */
package fleet.protocol.code.daemon

import fleet.protocol.code.presentation.TargetPresentation
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DialogInfoTest {
  private fun choice(text: String) = TargetPresentation(null, text, null, null, null, null, null)
  /**
   * Only the title, default and chosen index vary; the message and the Yes and No options are the
   * same in every dialog built here.
   */
  private fun dialog(title: String, default: Int, chosen: Int) =
    DaemonApi.DialogInfo("Overwrite?", title, listOf(DaemonApi.DialogSetting.MainChoice(title, default, listOf(choice("Yes"), choice("No")), listOf(chosen))))

  @Test
  fun `a recorded dialog answers the same dialog whatever was chosen in it`() {
    assertTrue(dialog("Save", 0, 1).sameDialogAs(dialog("Save", 0, 0)))
    assertFalse(dialog("Save", 0, 1).sameDialogAs(dialog("Delete", 0, 1)))
    assertFalse(dialog("Save", 0, 1).sameDialogAs(dialog("Save", 1, 1)))
  }
}
