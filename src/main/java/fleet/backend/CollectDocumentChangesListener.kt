/*
 * Watches for template starts and moves a shared stage reference from Idle to Capturing, attaching
 * a TemplateFinishListener that shares the same reference and disposable. A start in any other
 * stage leaves the stage unchanged and attaches no listener.
 */
package fleet.backend

import com.intellij.codeInsight.template.TemplateManagerListener
import com.intellij.codeInsight.template.impl.TemplateState
import com.intellij.openapi.Disposable
import fleet.backend.FleetEditor.TemplateStage
import kotlin.jvm.internal.Ref

private class CollectDocumentChangesListener(
    private val capturedTemplate: Ref.ObjectRef<TemplateStage>,
    private val disposable: Disposable,
) : TemplateManagerListener {
  override fun templateStarted(state: TemplateState) {
    if (capturedTemplate.element != TemplateStage.Idle) {
      // Nop is passed over silently, while any other stage that is not Idle only logs a warning.
      if (capturedTemplate.element != TemplateStage.Nop) {
        FleetEditor.logger.warn { "TemplateStage stage is neither Idle nor Nop, something went wrong during collectDocumentChangesAndTemplate" }
      }
    }
    else {
      capturedTemplate.element = TemplateStage.Capturing
      state.addTemplateStateListener(TemplateFinishListener(disposable, capturedTemplate, state))
    }
  }
}
