/*
 * Resolves RPC service proxies for hosts in a backend topology and holds a coroutine scope tied to
 * the connection's lifetime. `service` looks up a host at once and yields null when the fsd entry,
 * greeting or route is absent. `waitForServiceWithTimeout` waits up to 60 seconds for the entry
 * instead. Both first send FsApi requests through `resolveFsApi`, which can answer without the
 * topology.
 */
package fleet.backend.workspace

import fleet.api.FileAddress
import fleet.api.FsApi
import fleet.api.HostId
import fleet.backend.FleetBackend
import fleet.backend.fs.NioFsApi
import fleet.backend.fs.useFsdFlag
import fleet.rpc.FleetApi
import fleet.rpc.client.ApiService
import fleet.rpc.client.RpcTimeoutException
import fleet.tracing.TracingCoroutineElement
import fleet.util.async.LifetimedCoroutineScope
import fleet.util.lifetimes.Lifetime
import io.opentelemetry.context.Context
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.plus

data class FleetConnection(
  val lifetime: Lifetime,
  val topology: BackendTopology,
  val backendHostId: HostId,
  internal val api: ApiService,
) {
  /**
   * The SupervisorJob is a child of the lifetime scope's job, so one failing child leaves its
   * siblings running. The tracing context is captured once, when the connection is built.
   */
  internal val scope: CoroutineScope =
    LifetimedCoroutineScope(lifetime).let { lifetimeScope ->
      lifetimeScope + SupervisorJob(lifetimeScope.coroutineContext.job)
    } + TracingCoroutineElement(Context.current())

  fun getScope(): CoroutineScope = scope

  fun canBypass(fileAddress: FileAddress): Boolean {
    // True only when the file lives on this backend's own host.
    return fileAddress.hostId == backendHostId
  }

  fun hasFsdServingBackendHost(): Boolean {
    return topology.get(backendHostId) != null
  }

  inline fun <reified T : FleetApi> service(hostId: HostId): T? {
    return service(T::class, hostId)
  }

  fun <T : FleetApi> service(serviceClass: KClass<T>, hostId: HostId): T? {
    if (serviceClass == FsApi::class) {
      // Handle FsApi services:
      // - the backend's own fsd is returned for its host
      // - otherwise `NioFsApi` is used unless fsd usage is enabled
      val fsApi = resolveFsApi(hostId)
      if (fsApi != null) {
        return fsApi as T
      }
    }

    // Any missing link (entry, greeting or route) ends the lookup with null rather than an error.
    val fsdEntry = topology.get(hostId) ?: return null
    val route = (fsdEntry.greeting ?: return null).route ?: return null
    return api.proxy(serviceClass, route)
  }

  suspend inline fun <reified T : FleetApi> waitForServiceWithTimeout(hostId: HostId): T? {
    return waitForServiceWithTimeout(T::class, hostId)
  }

  suspend fun <T : FleetApi> waitForServiceWithTimeout(serviceClass: KClass<T>, hostId: HostId): T {
    if (serviceClass == FsApi::class) {
      // Handle FsApi services, see `service` to view the logic behind it
      val fsApi = resolveFsApi(hostId)
      if (fsApi != null) {
        return fsApi as T
      }
    }

    // The timeout is in milliseconds. If no entry appears in time, an RpcTimeoutException is
    // thrown, so callers never get null here.
    val fsdEntry = topology.waitFor(hostId, 60000L) ?: throw RpcTimeoutException(
      "Cannot find requested ${serviceClass} on host $hostId")

    return api.proxy(serviceClass, fsdEntry.greeting.route)
  }

  suspend fun waitForFsdInfo(hostId: HostId): FsdBackendInfo {
    return topology.waitFor(hostId, 60000L) ?: throw RpcTimeoutException(
      "Cannot find information about fsd on host [${hostId}]")
  }

  private fun resolveFsApi(hostId: HostId): FsApi? = when {
    hostId == FleetBackend.backendFsd.hostId -> FleetBackend.backendFsd
    // With the flag off, every host other than the backend's fsd host gets NioFsApi. With it on,
    // null sends the caller on to the topology lookup.
    !useFsdFlag -> NioFsApi
    else -> null
  }
}
