package fleet.backend

import fleet.protocol.code.daemon.DaemonApi

/**
 * The dialogs and hints of one block run for a remote client: [dialogs] records each dialog shown, in
 * order, and [preselectedChoices] holds the answers the client gave to the same dialogs before.
 */
class DialogSaveSession(val preselectedChoices: List<DaemonApi.DialogInfo> = emptyList()) {
  val dialogs: MutableList<DaemonApi.DialogInfo> = mutableListOf()

  /** The last hint shown while the session was open; a later hint replaces it. */
  var lastHint: DaemonApi.EditorHint? = null
    private set

  fun setLastHint(hint: DaemonApi.EditorHint) {
    lastHint = hint
  }
}
