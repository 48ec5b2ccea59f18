/*
 * Holds process-wide identifiers for the backend, each computed once when the object initializes.
 * The host and process ids come from system properties, and the provider route and file-system
 * host id come from the persisted application state. Each falls back to a fresh random UID when
 * its source is absent.
 */
package fleet.backend

import com.intellij.openapi.application.ApplicationManager
import fleet.api.HostId
import fleet.backend.fs.FleetBackendFsApi
import fleet.backend.workspace.globalFleetConnection
import fleet.rpc.client.ApiService
import fleet.util.UID
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

internal object FleetBackend {
  val logger: KLogger = KLoggers.logger(FleetBackend::class)
  const val BACKEND_TYPE: String = "ij"

  @Suppress("MemberVisibilityCanBePrivate")
  val initialHostId: HostId = HostId(System.getProperty("fleet.backend.host.id")?.let { UID.fromString(it) } ?: UID.random())

  /**
   * A getter rather than a stored value, so every access reads globalFleetConnection again.
   */
  @Suppress("MemberVisibilityCanBePrivate")
  val api: ApiService get() = globalFleetConnection.api

  val processId: UID = System.getProperty("fleet.backend.process.id")?.let { UID.fromString(it) } ?: UID.random()

  val backendProviderRoute: UID = ApplicationManager.getApplication()?.getService(FleetBackendPersistentState::class.java)?.let {
    UID.fromString(it.backendId)
  } ?: UID.random()

  val backendFsd: FleetBackendFsApi = FleetBackendFsApi(backendProviderRoute, HostId(ApplicationManager.getApplication()?.getService(FleetBackendPersistentState::class.java)?.let {
    UID.fromString(it.backendImaginaryHostId)
  } ?: UID.random()))
}
