/*
 * Runs the block inside a new dialog save session pushed onto the service's session stack, and
 * returns that session.
 */
package fleet.backend

import fleet.protocol.code.daemon.DaemonApi

/**
 * Collects options and selections from dialogs in current FleetMessageService session
 */
fun collectDialogOptions(
  preselectedChoices: List<DaemonApi.DialogInfo> = emptyList(),
  block: () -> Unit,
): DialogSaveSession {
  FleetMessageService.getInstance().sessions.add(
    DialogSaveSession(preselectedChoices = preselectedChoices)
  )
  try {
    block()
    return FleetMessageService.getInstance().sessions.last()
  } finally {
    // Popped in finally, so a block that throws still leaves the stack as it found it.
    FleetMessageService.getInstance().sessions.removeLast()
  }
}
