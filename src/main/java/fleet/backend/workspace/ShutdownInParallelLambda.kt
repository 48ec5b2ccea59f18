package fleet.backend.workspace

import fleet.util.TimeoutShutdownDSL

internal class ShutdownInParallelLambda(private val workspace: BackendWorkspace) : (TimeoutShutdownDSL) -> Unit {
  override fun invoke(dsl: TimeoutShutdownDSL) {
    val iterator = workspace.projects.keys.iterator()
    while (iterator.hasNext()) {
      // A fresh val each pass, so every shutdown lambda closes its own project.
      val id = iterator.next()
      // close each project as its own timed shutdown step
      dsl.shutdown(1_000L) {
        workspace.closeProject(id)
      }
    }
  }
}
