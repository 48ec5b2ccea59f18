/*
 * Registers the backend's RPC services under one connection lifetime, then serves them to a
 * workspace reached over HTTP at the given host and port. The topology endpoint is given the
 * service names only after every registration call, so it sees the full set. The endpoint, the
 * server provider and the service all use the same backend provider route.
 */
package fleet.backend.workspace

import fleet.api.HostId
import fleet.api.topology.TopologyEndpointApi
import fleet.backend.FleetBackend
import fleet.rpc.client.FleetClient
import fleet.rpc.core.FleetTransportFactory
import fleet.rpc.core.Serialization
import fleet.rpc.ktor.ktorTransportFactory
import fleet.rpc.ktor.workspaceServerProviderEndpoint
import fleet.rpc.server.FleetService
import fleet.util.UID
import fleet.util.lifetimes.LifetimeSource
import io.ktor.client.engine.HttpClientEngine
import java.net.InetAddress
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.flow.MutableStateFlow

internal suspend fun connectWorkspace(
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
  BackendWorkspace.logger.trace { "Registering services" }

  // Created before registration because the TopologyEndpointApi extension handler below wraps this
  // same instance.
  val topologyEndpoint = IntellijTopologyEndpoint(
    route = FleetBackend.backendProviderRoute,
    processId = processId,
    backendHostId = backendHostId,
    workspaceName = "intellij",
  )
  // All three registration calls share connectionLifetime, tying every registered service to this
  // connection.
  BackendRpcServices.addServices(
    serviceLifetime = connectionLifetime,
    extensions = mapOf(TopologyEndpointApi::class to { TopologyEndpointHandler(topologyEndpoint) })
  )
  configureWSServices(ws = ws, serviceLifetime = connectionLifetime)
  configureAppLevelServices(serviceLifetime = connectionLifetime)
  // Must run after every registration call above, or services added later would be missing from
  // the list.
  topologyEndpoint.update(BackendRpcServices.serviceNames())

  val serverProvider = workspaceServerProviderEndpoint(
    host = workspaceHost.hostAddress,
    port = workspacePort,
    route = FleetBackend.backendProviderRoute
  )
  // The ktor transport uses the given engine and targets the workspace address from
  // serverProvider.
  val clientTransportFactory: FleetTransportFactory = ktorTransportFactory(
    httpClientEngine = httpClientEngine,
    provider = serverProvider
  )
  // Incoming requests go to WorkspaceRequestHandler, and long-lived client calls pass through an
  // interceptor built from backendClocks.
  FleetService.service(
    route = FleetBackend.backendProviderRoute,
    clientTransportFactory = clientTransportFactory,
    clientSerializerFactory = ClientJsonProvider(json),
    serviceRegistry = BackendRpcServices,
    clientLongLiveInterceptor = interceptRequestsToBackend(backendClocks),
    taskTracker = BackgroundForRpcCalls,
    requestHandler = WorkspaceRequestHandler(client, topologyFlow, ws)
  )
}
