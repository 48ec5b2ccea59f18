/*
 * Merges each incoming list of external providers into a shared state flow that maps hosts to
 * backend info. Only providers exposing the FS API are kept. A host already in the map reuses its
 * previous info. A new host gets a greeting and path, an environment, and a recursive VFS refresh
 * of its roots. The rebuilt map is published by compare-and-set, so concurrent writers never
 * overwrite each other.
 */
package fleet.backend.workspace

import com.intellij.openapi.vfs.VfsUtil
import fleet.api.ExecApi
import fleet.api.FsApi
import fleet.api.HostId
import fleet.api.topology.ExternalProvider
import fleet.backend.fs.findVirtualFile
import fleet.rpc.client.FleetClient
import fleet.rpc.client.durable
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.toPersistentMap
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import fleet.api.FileAddress
import fleet.api.ProtocolPath

internal class BackendWorkspaceTopologyCollector(private val topologyFlow: MutableStateFlow<PersistentMap<HostId, FsdBackendInfo>>, private val client: FleetClient)
  : FlowCollector<List<ExternalProvider>> {
  override suspend fun emit(value: List<ExternalProvider>) {
    // Each pass rebuilds the map from a fresh snapshot and loops until the compare-and-set wins.
    while (true) {
      val prev = topologyFlow.value
      // Hosts missing from the incoming list are dropped, because only listed providers are copied
      // into this map.
      val updatedStates = mutableMapOf<HostId, FsdBackendInfo>()
      value.filter { FsApi::class.qualifiedName!! in it.apis.apis }.forEach { providerInfo ->
        val uid = providerInfo.description.uid
        val id = providerInfo.description.hostId

        val backendState = when (val prevBackendState = prev[id]) {
          null -> {
            val (greeting, path) = durable {
              loadGreeting(client, uid)
            }

            // Hosts without the exec API get an empty environment.
            val env = if (ExecApi::class.qualifiedName!! in providerInfo.apis.apis) {
              durable {
                EnvironmentLoader(client, uid).load()
              }
            }
            else emptyMap()


            if (BackendWorkspace.logger.isInfoEnabled) {
              BackendWorkspace.logger.info("Schedule VFS refresh for roots ${greeting.roots}")
            }
            // Roots with no virtual file are skipped.
            greeting.roots.forEach { root ->

              (
                findVirtualFile(
                  FileAddress(
                    id,
                    ProtocolPath(root, emptyList())))
                )
                ?.also {

                  // mark the root dirty and refresh it recursively
                  VfsUtil.markDirtyAndRefresh(
                    true,
                    true,
                    true,
                    it
                  )
                }
            }

            FsdBackendInfo(id, greeting, env, path)
          }
          else -> prevBackendState
        }

        updatedStates[id] = backendState
      }

      val new = updatedStates.toPersistentMap()
      if (prev != new) {
        if (BackendWorkspace.logger.isDebugEnabled) {
          BackendWorkspace.logger.debug("Topology updated: $new")
        }
      }
      // This fails if another writer replaced the value after prev was read; the loop then
      // retries.
      if (this.topologyFlow.compareAndSet(prev, new)) return
    }
  }
}
