package fleet.api

import fleet.rpc.FleetApi
import fleet.util.UID

/**
 * RPC API for WorkspaceRoot.
 */
interface WorkspaceRootApi : FleetApi {
  /**
   * Add [address] as a new workspace root.
   * @return uid of the added workspace root
   */
  suspend fun addWorkspaceRoot(address: FileAddress): UID?
  /**
   * Remove [address] workspace root.
   */
  suspend fun removeWorkspaceRoot(address: FileAddress)
}
