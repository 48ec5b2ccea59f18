/*
 * Copies a remote file into a local output stream. download waits for the file service on the
 * address's host and asks it to read the file, pushing result-wrapped blob chunks into a channel.
 * It then hands each chunk to a collector with the output, indicator and file attributes.
 */
package fleet.backend.fs

import com.intellij.openapi.progress.ProgressIndicator
import fleet.api.FileAddress
import fleet.api.FsApi
import fleet.api.IOError
import fleet.api.RpcResult
import fleet.api.unwrap
import fleet.backend.workspace.FleetConnection
import fleet.rpc.core.Blob
import fleet.util.channels.channels
import fleet.util.channels.consumeEach
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import java.io.OutputStream
import kotlin.jvm.internal.Ref

internal class LibraryDownload(private val sourceAddress: FileAddress,
                               private val output: OutputStream,
                               private val indicator: ProgressIndicator) {

  suspend fun CoroutineScope.download(connection: FleetConnection) {
    // The unlimited buffer means the service's sends never suspend waiting for the consumer below.
    val (sender: SendChannel<RpcResult<Blob, IOError>>, receiver: ReceiveChannel<RpcResult<Blob, IOError>>) = channels<RpcResult<Blob, IOError>>(Channel.UNLIMITED)
    val api = connection.waitForServiceWithTimeout(FsApi::class, sourceAddress.hostId)
    // The attributes from this call are passed to every chunk's collector.
    val attributes = unwrap(api.readFileWithAttributes(sourceAddress.path, sender))

    // Shared across chunks so that progress keeps growing while the file is copied
    val writtenBytes = Ref.DoubleRef()
    // Chunks are copied in arrival order.
    consumeEach(receiver) { chunk ->
      DownloadChunkCollector(output, writtenBytes, indicator, attributes)(chunk)
    }
  }
}
