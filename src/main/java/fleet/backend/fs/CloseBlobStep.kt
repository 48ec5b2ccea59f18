/*
 * Writes the result bytes over the file at the channel's path through the channel's file-system
 * API and returns that call's result.
 */
package fleet.backend.fs

import fleet.api.writeFileAndUnwrap
import fleet.backend.workspace.FleetConnection

internal class CloseBlobStep(private val channel: FSDFileChannel, private val resultData: ByteArray) {

  suspend operator fun invoke(connection: FleetConnection) = channel.state.fsApi.writeFileAndUnwrap(channel.state.path,
                                                                                                    resultData)

}
