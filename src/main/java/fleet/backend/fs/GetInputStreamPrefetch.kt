/*
 * Asks FsApi.readFile to stream a file's contents into a caller-supplied channel of Blob results,
 * with an exponential prefetch strategy around the call, then passes the call's result to unwrap.
 */
package fleet.backend.fs

import fleet.api.FileAddress
import fleet.api.FsApi
import fleet.api.IOError
import fleet.api.RpcResult
import fleet.api.unwrap
import fleet.rpc.client.withPrefetchStrategy
import fleet.rpc.core.Blob
import fleet.rpc.core.PrefetchStrategy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.SendChannel

// Reads the file into sendChannel with exponential prefetching and unwraps the result.
internal suspend fun CoroutineScope.getInputStreamPrefetch(
  fsApi: FsApi,
  fileAddress: FileAddress,
  sendChannel: SendChannel<RpcResult<Blob, IOError>>,
) {
  withPrefetchStrategy(PrefetchStrategy.exponential) {
    // Only the path is taken from fileAddress, and the channel goes to readFile unchanged.
    val result = fsApi.readFile(fileAddress.path, sendChannel)
    unwrap(result)
  }
}
