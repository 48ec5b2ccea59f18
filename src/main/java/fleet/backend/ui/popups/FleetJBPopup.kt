package fleet.backend.ui.popups

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.ui.popup.ListPopup
import com.intellij.openapi.ui.popup.ListPopupStep
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.Consumer
import fleet.backend.FleetMessageService
import fleet.protocol.code.daemon.DaemonApi
import fleet.protocol.code.daemon.sameDialogAs
import fleet.protocol.code.presentation.TargetPresentation
import java.awt.Component

/**
 * A chooser popup that a remote client answers: showing it is a dialog of the latest dialog session of
 * [FleetMessageService], answered with the client's recorded choice for the same dialog, else with the
 * preselected item. With no session open nobody can answer, so the popup closes without a choice.
 */
class FleetJBPopup<T>(
  private val title: String?,
  private val adText: String?,
  private val items: List<T>,
  private val presentations: List<TargetPresentation>,
  private val preselection: T?,
  private val listeners: MutableList<JBPopupListener>,
  private val callback: Consumer<in MutableSet<out T>>?,
  private val popupStep: ListPopupStep<T>?,
) : ListPopup {
  private var visible = false

  override fun getListStep(): ListPopupStep<*>? = popupStep

  override fun show(point: RelativePoint) = showAndAnswer()

  override fun showInBestPositionFor(editor: Editor) = showAndAnswer()

  override fun showUnderneathOf(component: Component) = showAndAnswer()

  override fun showInFocusCenter() = showAndAnswer()

  override fun cancel() {
    if (!visible) return
    visible = false
    listeners.forEach { it.onClosed(LightweightWindowEvent(this, false)) }
  }

  override fun isVisible(): Boolean = visible

  override fun addListener(listener: JBPopupListener) {
    listeners.add(listener)
  }

  override fun dispose() = cancel()

  private fun showAndAnswer() {
    visible = true
    listeners.forEach { it.beforeShown(LightweightWindowEvent(this)) }
    val chosen = chosenIndex()?.let { items.getOrNull(it) }
    if (chosen == null) return cancel()
    visible = false
    callback?.consume(mutableSetOf(chosen))
    listeners.forEach { it.onClosed(LightweightWindowEvent(this, true)) }
  }

  private fun chosenIndex(): Int? {
    val session = FleetMessageService.getInstance().sessions.lastOrNull() ?: return null
    val defaultIndex = items.indexOf(preselection).coerceAtLeast(0)
    val dialog = DaemonApi.DialogInfo(adText, title, listOf(DaemonApi.DialogSetting.MainChoice(title ?: "", defaultIndex, presentations)))
    val recorded = session.preselectedChoices.getOrNull(session.dialogs.size)?.takeIf { it.sameDialogAs(dialog) }
    // like the message dialogs: each shown popup adds one entry, so the count is the position of the next one
    session.dialogs.add(recorded ?: dialog)
    return recorded?.let { ((it.settings.single() as DaemonApi.DialogSetting.MainChoice).value.single()).toInt() } ?: defaultIndex
  }
}
