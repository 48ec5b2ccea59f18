/*
 * Saves the result bytes to the channel's path, creating the file when it does not exist and
 * overwriting it when it does.
 */
package fleet.backend.fs

import fleet.api.createFile
import fleet.api.exists
import fleet.api.writeFileAndUnwrap
import fleet.backend.workspace.FleetConnection

internal class CloseWriteStep(private val channel: FSDFileChannel, private val resultData: ByteArray) {

  suspend operator fun invoke(connection: FleetConnection) =
    with(channel.state.fsApi) {
      // The existence check chooses the call, and the chosen call's result becomes the step's
      // return value.
      when {
        !exists(channel.state.path) ->
          createFile(channel.state.path, resultData)
        else ->
          writeFileAndUnwrap(channel.state.path, resultData)
      }

    }

}
