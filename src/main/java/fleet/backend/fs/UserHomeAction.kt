/*
 * Returns the JVM's user.home system property as an absolute protocol path, from a stateless
 * singleton.
 */
package fleet.backend.fs

import fleet.api.ProtocolPath

import java.nio.file.Paths

internal object UserHomeAction : () -> ProtocolPath {
  override fun invoke(): ProtocolPath =
    NioFsApi.toProtocolPath(Paths.get(System.getProperty("user.home")).toAbsolutePath())
}
