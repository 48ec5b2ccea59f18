package fleet.backend.workspace

import fleet.util.lifetimes.LifetimeSource

/** Ends the connection's lifetime: its services are unregistered and its connection listeners dropped. */
internal class BackendWorkspaceShutdownStep1(private val connectionLifetime: LifetimeSource) : suspend () -> Unit {
  override suspend fun invoke() {
    connectionLifetime.terminate()
  }
}
