/*
 * Streams the media types the workspace backend supports, built from the IDE's registered file
 * types. A message-bus listener feeds a one-slot channel, and the returned flow re-reads the types
 * on each signal. Collecting the flow ends the subscription when collection completes, and files
 * outside the roots are reported as unsupported.
 */
package fleet.backend

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileTypes.FileTypeEvent
import com.intellij.openapi.fileTypes.FileTypeListener
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.util.Disposer
import fleet.api.LocationServiceApi
import fleet.api.workspace.document.MediaType
import fleet.backend.workspace.BackendWorkspace
import fleet.backend.workspace.WorkspaceAwareApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.withContext

class BackendLocationServiceApi(ws: BackendWorkspace) : WorkspaceAwareApi(ws), LocationServiceApi {

  override suspend fun getSupportedMediaTypes(): Flow<List<MediaType>> {
    val app = ApplicationManager.getApplication()
    // Parented to the application, so the bus connection is released on flow completion or
    // application disposal, whichever comes first.
    val disposable = Disposer.newDisposable(app, "media types flow")
    val connection = app.messageBus.connect(disposable)
    // With one slot and trySend, a burst of change events leaves at most one pending signal, and a
    // single re-read covers them all.
    val channel = Channel<Unit>(1)
    connection.subscribe(FileTypeManager.TOPIC, object : FileTypeListener {
      override fun fileTypesChanged(event: FileTypeEvent) {
        val logger = FleetBackend.logger
        if (logger.isTraceEnabled) logger.trace("File Types Changed")
        channel.trySend(Unit)
      }
    })
    // This primes the channel so the first collector gets the current list without waiting for a
    // change.
    channel.trySend(Unit)
    return flow {
      // Re-reads the registered file types each time the listener signals a change
      emitAll(channel.receiveAsFlow().map {
        val fileTypes = withContext(Dispatchers.Default) { FileTypeManager.getInstance().registeredFileTypes }
        // Each type maps to "text/" plus its lowercased name, so a type named "JSON" becomes
        // text/json.
        fileTypes.map { MediaType("text", it.name.lowercase()) }
      })
    }.onCompletion { Disposer.dispose(disposable) }
  }

  override suspend fun isSupportFilesOutsideRoots(): Boolean {
    // This is a constant answer that does not depend on the workspace.
    return false
  }
}
