/*
 * Turns a file address into a deferred read that returns that path's bytes from whichever FsApi is
 * supplied later.
 */
package fleet.backend.fs

import fleet.api.FileAddress
import fleet.api.FsApi
import fleet.api.readFileAndUnwrap
import kotlinx.coroutines.CoroutineScope

internal fun readContentsLambda(fileAddress: FileAddress): suspend CoroutineScope.(FsApi) -> ByteArray = { api ->
  readFileAndUnwrap(api, fileAddress.path)
}
