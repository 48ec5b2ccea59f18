/*
 * Closes one workspace project by dropping it from the workspace's project map, then saving and
 * force-closing its IntelliJ project if it is still live.
 */
package fleet.backend.workspace

import com.intellij.openapi.project.ex.ProjectManagerEx
import fleet.api.ProjectRootId

internal class CloseProjectLambda(
  private val workspace: BackendWorkspace,
  val projectId: ProjectRootId,
) : () -> Unit? {
  override fun invoke(): Unit? {
    // Null means the id was not in the map, so a second close does nothing.
    val project = workspace.projects.remove(projectId) ?: return null
    BackendWorkspace.logger.debug { "disposing IntelliJ project [${projectId}]" }
    // the IntelliJ project may already have been disposed elsewhere
    if (!project.ijProject.isDisposed) {
      ProjectManagerEx.getInstanceEx().saveAndForceCloseProject(project.ijProject)
    }
    return Unit
  }
}
