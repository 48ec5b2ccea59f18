/*
 * Deletes the file at the channel's path through the channel's file-system API and unwraps the
 * returned result.
 */
package fleet.backend.fs

import fleet.api.unwrap
import fleet.backend.workspace.FleetConnection

internal class CloseDeleteStep(private val channel: FSDFileChannel) {

  suspend operator fun invoke(connection: FleetConnection) {

    channel.state.fsApi.delete(channel.state.path, true).unwrap()

  }

}
