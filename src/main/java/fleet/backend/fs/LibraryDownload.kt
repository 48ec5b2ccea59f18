package fleet.backend.fs

import com.intellij.openapi.progress.ProgressIndicator
import fleet.api.FileAddress
import fleet.api.FsApi
import fleet.api.unwrap
import fleet.backend.workspace.FleetConnection
import fleet.util.channels.channels
import fleet.util.channels.consumeEach
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import java.io.OutputStream

internal class LibraryDownload(private val sourceAddress: FileAddress,
                               private val output: OutputStream,
                               private val indicator: ProgressIndicator) {

  suspend fun CoroutineScope.download(connection: FleetConnection) {
    // The file service fills the sending end; the receiving end is drained below into output.
    val (sender: SendChannel<DataWithOffset>, receiver: ReceiveChannel<DataWithOffset>) = channels<DataWithOffset>()
    // The service comes from the host named in the address, which holds the file.
    val api = connection.waitForServiceWithTimeout<FsApi>(sourceAddress.hostId)
    val attributes = unwrap(api.readFileWithAttributes(sourceAddress.path, sender))

    // Shared across chunks so that progress keeps growing while the file is copied
    var progressLowerBound = 0.0;
    // Chunks are copied in arrival order, each starting progress from the previous chunk's bound.
    consumeEach(receiver) { chunk ->
      progressLowerBound = copyChunks(aggregator = output, lowerBound = progressLowerBound, indicator = indicator, attributes, chunk)
    }
  }
}
