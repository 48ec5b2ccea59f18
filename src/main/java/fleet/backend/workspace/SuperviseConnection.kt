/*
 * Sets the process-wide connection and then launches three independent restart loops in the
 * receiver scope. The function therefore returns at once, and the jobs live as long as that scope.
 * Each loop runs its job, logs when it ends or fails, waits one second and runs it again. Only
 * cancellation stops a loop, and a failing job does not stop the other two.
 */
package fleet.backend.workspace

import fleet.api.HostId
import fleet.rpc.client.FleetClient
import fleet.rpc.core.Serialization
import fleet.util.UID
import fleet.util.lifetimes.LifetimeSource
import io.ktor.client.engine.HttpClientEngine
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.net.InetAddress
import kotlin.jvm.internal.Ref

/**
 * Makes the connection to the workspace the global one, then keeps its three jobs running, each started again after
 * a failure: serving the backend's services, following the workspace's documents from a snapshot, and following its
 * file-system hosts.
 */
internal fun CoroutineScope.superviseConnection(
  processId: UID,
  backendHostId: HostId,
  connectionLifetime: LifetimeSource,
  ws: BackendWorkspace,
  workspaceHost: InetAddress,
  workspacePort: Int,
  httpClientEngine: HttpClientEngine,
  backendClocks: BackendClocks,
  json: Serialization,
  client: FleetClient,
  topologyFlow: MutableStateFlow<PersistentMap<HostId, FsdBackendInfo>>,
) {
  // Assigned before any job is launched.
  globalFleetConnection = FleetConnection(connectionLifetime, FlowBasedBackendTopology(topologyFlow), backendHostId, client.api)
  // Created once, outside the loops, so every restart of the snapshot job builds a new
  // SnapshotSync that is handed this same flag object.
  val hadSnapshotReadFailure = Ref.BooleanRef()
  supervised("services") {
    connectWorkspace(processId, backendHostId, connectionLifetime, ws, workspaceHost, workspacePort, httpClientEngine, backendClocks, json,
                     client, topologyFlow)
  }
  supervised("snapshot") { SnapshotSync(client, hadSnapshotReadFailure, ws)(this) }
  supervised("file-system hosts") { FsApiServicesListener(client, topologyFlow)(this) }
}

private fun CoroutineScope.supervised(name: String, job: suspend CoroutineScope.() -> Unit) {
  launch {
    while (isActive) {
      try {
        job()
        BackendWorkspace.logger.info { "Workspace connection job '$name' ended, restarting" }
      }
      catch (e: CancellationException) {
        // Rethrown so that cancellation ends the loop instead of being logged as a failure and
        // retried.
        throw e
      }
      catch (e: Throwable) {
        BackendWorkspace.logger.warn(e) { "Workspace connection job '$name' failed, restarting" }
      }
      // Also reached after a normal end, so a job that returns or fails at once is rerun at most
      // once per second.
      delay(1000)
    }
  }
}
