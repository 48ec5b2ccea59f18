package fleet.backend.execution

import fleet.api.FsdGreeting
import fleet.api.HostId
import fleet.api.Os
import fleet.backend.workspace.BackendTopology
import fleet.backend.workspace.FleetConnection
import fleet.backend.workspace.FsdBackendInfo
import fleet.rpc.FleetApi
import fleet.rpc.client.ApiService
import fleet.util.UID
import fleet.util.lifetimes.LifetimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import workspace.RootExecApi
import kotlin.reflect.KClass

/** A host of the workspace whose ExecApi (the workspace replacement's) starts processes on this machine (its FsApi is the backend's local one). */
class LocalHost {
  val hostId = HostId(UID.random())
  private val route = UID.random()
  private val scope = CoroutineScope(Dispatchers.IO)

  private val execApi = RootExecApi(scope)

  /** A connection whose topology holds this host. */
  fun connection(): FleetConnection {
    val info = FsdBackendInfo(hostId, FsdGreeting(route, "local", Os.Linux, true, emptyList()), System.getenv(), null)
    val topology = object : BackendTopology {
      override fun get(hostId: HostId): FsdBackendInfo? = info.takeIf { hostId == this@LocalHost.hostId }
      override suspend fun waitFor(hostId: HostId, timeout: Long): FsdBackendInfo? = get(hostId)
    }
    val api = object : ApiService {
      @Suppress("UNCHECKED_CAST")
      override fun <T : FleetApi> proxy(klass: KClass<T>, route: UID): T = execApi as T
    }
    return FleetConnection(LifetimeSource(), topology, HostId(UID.random()), api)
  }
}
