/*
 * Immutable value holding a host id, greeting, environment map and optional user home path.
 */
package fleet.backend.workspace

import fleet.api.FsdGreeting
import fleet.api.HostId
import fleet.api.ProtocolPath

data class FsdBackendInfo(
  val hostId: HostId,
  val greeting: FsdGreeting,
  val environment: Map<String, String>,
  val userHome: ProtocolPath?,
)
