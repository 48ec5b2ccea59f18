/*
 * Creates a new directory in the default temp location, named with the fleet_backend prefix, and
 * returns its path.
 */
package fleet.backend.fs

import fleet.api.ProtocolPath

import java.nio.file.Files

internal object CreateTempDirAction : () -> ProtocolPath {
  override fun invoke(): ProtocolPath = Files.createTempDirectory("fleet_backend").let(NioFsApi::toProtocolPath)
}
