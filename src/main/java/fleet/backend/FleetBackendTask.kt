package fleet.backend

import fleet.api.BackendProgressId

/** The platform's own id of a task or a build. */
data class IntellijTaskId(val id: Any)

/** A platform task shown as the backend progress [id]; [createdAt] (ms) orders the progresses. */
data class FleetBackendTask(
  val id: BackendProgressId,
  val intellijTaskId: IntellijTaskId,
  val createdAt: Long,
)
