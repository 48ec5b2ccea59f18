/*
 * Replaces the file at the channel's path by deleting it and then creating it again with the
 * result bytes.
 */
package fleet.backend.fs

import fleet.api.createFile
import fleet.api.unwrap
import fleet.backend.workspace.FleetConnection

internal class CloseRecreateStep(private val channel: FSDFileChannel, private val resultData: ByteArray) {

  suspend operator fun invoke(connection: FleetConnection) {

    // The delete comes first so the create call that follows starts from a removed path.
    channel.state.fsApi.delete(channel.state.path, true).unwrap()

    channel.state.fsApi.createFile(channel.state.path, resultData)

  }

}
