/*
 * Supplies a workspace's shutdown steps to a TimeoutShutdownDSL in order: it registers two
 * coroutine scopes, runs a connection-lifetime step, then parallel teardown, then clears projects
 * and documents, and finally closes the HTTP client engine.
 */
package fleet.backend.workspace

import fleet.util.TimeoutShutdownDSL
import fleet.util.lifetimes.LifetimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runInterruptible

internal class BackendWorkspaceShutdownSequence(private val maintenanceScope: CoroutineScope,
                                       private val connectionLifetime: LifetimeSource,
                                       private val workspace: BackendWorkspace) : (TimeoutShutdownDSL) -> Unit {
  override fun invoke(dsl: TimeoutShutdownDSL) {
    with(dsl) {
      shutdownScope(globalFleetConnection.scope)
      shutdownScope(maintenanceScope)

      shutdown(50L, BackendWorkspaceShutdownStep1(connectionLifetime))

      inParallel(ShutdownInParallelLambda(workspace))

      // Empties the workspace's project and document collections before the engine is closed in
      // the last step.
      shutdown(20L) {
        workspace.projects.clear()
        workspace.documentManager.clear()
      }

      // closing the engine may block, so it runs interruptibly
      shutdown {
        runInterruptible {
          workspace.httpClientEngine.close()
        }
      }
    }
  }
}
