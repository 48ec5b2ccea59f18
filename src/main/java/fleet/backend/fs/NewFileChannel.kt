/*
 * Opens an in-memory file channel for one address by reading the file through the API, or starting
 * empty for a create-new open or a missing file that may be created, then seeding the channel
 * state with those bytes and a start position.
 */
package fleet.backend.fs

import fleet.api.FileAddress
import fleet.api.FsApi
import fleet.api.readFileAndUnwrap
import kotlinx.coroutines.CoroutineScope
import java.nio.file.NoSuchFileException

class NewFileChannel(
  private val openOptions: FSDFileChannel.OpenOptions,
  private val fileAddress: FileAddress,
) {
  suspend operator fun invoke(scope: CoroutineScope, api: FsApi): FSDFileChannel {
    val pp = fileAddress.path
    val contents =
      if (openOptions.createNew) {
        ByteArray(0)
      }
      else {
        try {
          readFileAndUnwrap(api, pp)
        }
        catch (ex: NoSuchFileException) {
          // A missing file is only acceptable when the channel may create it
          if (openOptions.create)
            ByteArray(0)
          else
            throw ex
        }
      }
    // Append opens start at the end; a 10-byte file gives position 10.
    val position = if (openOptions.append) contents.size else 0
    return FSDFileChannel(FSDFileChannel.State(api, pp,
                                               position = position,
                                               contents = contents,
                                               options = openOptions))
  }
}
