/*
 * Remote API whose collectLogs streams each log file as a path paired with its contents,
 * serialized through BlobSerializer.
 */
package fleet.api.workspace

import fleet.rpc.FleetApi
import fleet.rpc.core.Blob
import fleet.rpc.core.BlobSerializer
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable

/**
 * Collects log files from the remote host.
 */
interface LogCollector : FleetApi {
  suspend fun collectLogs(): Flow<RemoteLog>

  @Serializable
  data class RemoteLog(val relativePath: String, @Serializable(BlobSerializer::class) val blob: Blob)
}
