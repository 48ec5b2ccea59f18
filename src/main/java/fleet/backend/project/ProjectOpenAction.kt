/*
 * Function object that, when invoked, has its owner create a module for rootFile in project.
 */
package fleet.backend.project

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

private class ProjectOpenAction(
  private val owner: FleetProjectRootsHookApiImpl,
  private val project: Project,
  private val rootFile: VirtualFile,
) : () -> Unit {
  override fun invoke() {
    owner.createModule(project, rootFile)
  }
}
