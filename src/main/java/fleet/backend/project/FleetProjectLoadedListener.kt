/*
 * After the JPS project loads, runs the Fleet configurators on the backend project's root
 * directory.
 */
package fleet.backend.project

import com.intellij.workspaceModel.ide.JpsProjectLoadedListener
import fleet.backend.fs.findVirtualFile
import fleet.backend.workspace.FleetBackendProject

internal class FleetProjectLoadedListener(private val project: FleetBackendProject) : JpsProjectLoadedListener {
  override fun loaded() {
    val rootMeta = project.root.meta ?: emptyMap()
    // Missing root metadata becomes an empty map. A root address with no virtual file throws
    // instead.
    runFleetConfigurators(project.ijProject, project.root.fileAddress.findVirtualFile()!!, emptyMap(), rootMeta)
  }
}
