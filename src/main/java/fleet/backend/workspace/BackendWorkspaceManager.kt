/*
 * Keeps the backend's connections to workspace servers, keyed by endpoint URL, and closes them
 * through a timed shutdown. connectToWorkspace builds the URL from the host, the port and a fresh
 * random client id. If any connections are already stored, it first closes them by calling
 * shutdownConnections and blocking until it returns. It then starts a BackendWorkspace and stores
 * it. Shutdown stops every stored workspace in parallel, then empties the map.
 */
package fleet.backend.workspace

import fleet.api.HostId
import fleet.backend.FleetBackend
import fleet.rpc.client.ClientId
import fleet.rpc.ktor.workspaceServerClientEndpoint
import fleet.util.TimedShutdown
import fleet.util.TimeoutShutdownDSL
import fleet.util.UID
import fleet.util.logging.KLoggers
import fleet.util.shutdown

import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.runBlocking

object BackendWorkspaceManager : TimedShutdown {
  private val logger = KLoggers.logger(BackendWorkspaceManager::class)

  /**
   * Keys are full endpoint URLs, each containing the client id generated for that connection.
   */
  private val openedWorkspaces = ConcurrentHashMap<String, BackendWorkspace>()
  override val debugName: String = "BackendWorkspaceManager"

  override val shutdownSequence: TimeoutShutdownDSL.() -> Unit = {
    inParallel {
      for (workspace in openedWorkspaces.values) {
        shutdown(workspace)
      }
    }
    shutdown(10L) {
      // Clearing runs after the parallel stop, so a later connectToWorkspace starts with an empty
      // map.
      openedWorkspaces.clear()
    }
  }

  override val shutdownContext: CoroutineContext = EmptyCoroutineContext

  fun connectToWorkspace(workspaceHost: InetAddress, workspacePort: Int, backendHostId: HostId) {
    // A new id on every call gives repeated connections to the same host and port different URLs.
    val workspaceClientId = ClientId(UID.random())
    val url = workspaceServerClientEndpoint(workspaceHost.hostAddress, workspacePort, workspaceClientId)

    if (logger.isDebugEnabled) logger.debug("Creating Backend Workspace connected to $url..")

    // Only one workspace connection is kept; any existing ones are shut down first
    if (openedWorkspaces.isNotEmpty()) {
      if (logger.isWarnEnabled) logger.warn("Found opened workspaces while attempting to connect somewhere else. This is not supported yet.")
      if (logger.isWarnEnabled) logger.warn("Existing urls: " + openedWorkspaces.entries.joinToString { (url, _) -> url })
      // Blocking until shutdown finishes keeps its map clear from wiping out the entry added just
      // below.
      runBlocking {
        shutdownConnections()
      }
    }

    openedWorkspaces[url] = BackendWorkspace.start(workspaceHost = workspaceHost,
                                                   workspacePort = workspacePort,
                                                   workspaceClientId = workspaceClientId,
                                                   backendProcessId = FleetBackend.processId,
                                                   backendHostId = backendHostId)

    if (logger.isTraceEnabled) logger.trace("Done creating Backend Workspace connected to $url")
  }

  suspend fun shutdownConnections() {
    this.shutdown(2000L)
  }
}
