package fleet.backend.project

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import kotlinx.serialization.json.JsonElement

/** Configures an opened project from its root's properties (extension point `fleet.backend.projectConfigurator`). */
interface FleetProjectConfigurator {
  /** The properties whose change makes the configurator run again. */
  fun trackedProperties(): Collection<String>

  fun configureProject(project: Project, projectRoot: VirtualFile, properties: Map<String, JsonElement?>)

  companion object {
    val logger: KLogger = KLoggers.logger(FleetProjectConfigurator::class)
  }
}
