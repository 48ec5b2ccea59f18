/*
 * Wraps a block as a no-argument function that, when run, stores the result of
 * collectDialogOptions with no preselected choices in the shared reference.
 */
package fleet.backend

import kotlin.jvm.internal.Ref

private class CollectDialogOptionsBlock(
  private val dialogSavedSession: Ref.ObjectRef<DialogSaveSession?>,
  private val block: () -> Unit,
) : () -> Unit {

  override fun invoke() {
    dialogSavedSession.element = collectDialogOptions(
      preselectedChoices = emptyList(),
      block = block
    )
  }
}
