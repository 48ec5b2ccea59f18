/*
 * Serializable pair of a spawned process's pid and its exit status, which completes later.
 */
package fleet.api

import fleet.rpc.core.DeferredSerializer
import kotlinx.coroutines.Deferred
import kotlinx.serialization.Serializable

/**
 * exitCode uses DeferredSerializer because kotlinx.serialization cannot encode a Deferred by
 * itself.
 */
@Serializable
class SpawnedProcess(
  val pid: Int,
  @Serializable(DeferredSerializer::class) val exitCode: Deferred<ExitStatus>
)
