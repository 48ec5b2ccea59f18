/*
 * Wraps an action as a callable that runs it with deferred invocations for the project. It records
 * the two handled failures in shared references instead of letting them propagate.
 */
package fleet.backend

import com.intellij.model.SideEffectGuard
import com.intellij.openapi.project.Project
import com.intellij.refactoring.util.CommonRefactoringUtil
import fleet.protocol.code.daemon.DaemonApi
import java.util.concurrent.atomic.AtomicReference

private class GetActionEffectsAction(
  private val project: Project,
  private val sideEffectsPendingRef: AtomicReference<Boolean>,
  private val errorHint: AtomicReference<DaemonApi.EditorHint?>,
  private val action: () -> Unit,
) : () -> Unit {

  override fun invoke() {
    runAction()
  }

  fun runAction() {
    try {
      runWithDeferredInvocations(project) {
        action()
      }
    }
    catch (e: SideEffectGuard.SideEffectNotAllowedException) {
      sideEffectsPendingRef.set(true)
    }
    catch (e: CommonRefactoringUtil.RefactoringErrorHintException) {
      errorHint.set(DaemonApi.EditorHint(e.localizedMessage, true))
    }
  }

}
