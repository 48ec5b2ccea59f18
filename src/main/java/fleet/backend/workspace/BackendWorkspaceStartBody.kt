package fleet.backend.workspace

import fleet.api.HostId
import fleet.rpc.client.FleetClient
import fleet.rpc.core.Serialization
import fleet.util.UID
import fleet.util.lifetimes.LifetimeSource
import io.ktor.client.engine.HttpClientEngine
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.flow.MutableStateFlow
import java.net.InetAddress

/** Extracted body of [BackendWorkspace.start]. */
internal suspend fun startWorkspaceBody(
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
  // supervisorScope keeps a failing child coroutine from cancelling its siblings or this scope,
  // and does not return until every child started by superviseConnection has completed. A failure
  // in the scope's own body is still rethrown to the caller.
  supervisorScope {
    superviseConnection(
      processId = processId,
      backendHostId = backendHostId,
      connectionLifetime = connectionLifetime,
      ws = ws,
      workspaceHost = workspaceHost,
      workspacePort = workspacePort,
      httpClientEngine = httpClientEngine,
      backendClocks = backendClocks,
      json = json,
      client = client,
      topologyFlow = topologyFlow,
    )
  }
}
