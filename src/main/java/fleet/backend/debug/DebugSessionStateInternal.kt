package fleet.backend.debug

/**
 * The state of a session as the backend keeps it: a suspension carries what was read while the
 * program stood still.
 */
sealed class DebugSessionStateInternal {
  class Suspended(val suspension: DebugSuspension) : DebugSessionStateInternal()

  object Running : DebugSessionStateInternal()
}
