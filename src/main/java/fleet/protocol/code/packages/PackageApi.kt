package fleet.protocol.code.packages

import fleet.api.FileAddress
import fleet.api.workspace.document.MediaType
import fleet.rpc.FleetApi

/**
 * Callers must handle a null result.
 */
interface PackageApi : FleetApi {

  /**
   * Finds the package that the given directory belongs to.
   */
  suspend fun findPackageByDirectory(directoryAddress: FileAddress, mediaType: MediaType): String?
}
