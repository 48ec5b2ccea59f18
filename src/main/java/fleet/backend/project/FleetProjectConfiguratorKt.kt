/*
 * Runs each configurator registered on the extension point when workspace properties change, then
 * saves project settings to disk. Each configurator reconfigures the project only if one of its
 * tracked keys differs between the old and new property maps, and its failures are logged so the
 * remaining configurators still run.
 */
package fleet.backend.project

import com.intellij.configurationStore.StoreUtil
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.serialization.json.JsonElement

private val FleetProjectConfiguratorEP: ExtensionPointName<FleetProjectConfigurator> =
  ExtensionPointName.create("fleet.backend.projectConfigurator")

fun runFleetConfigurators(
  project: Project,
  projectRoot: VirtualFile,
  oldProperties: Map<String, JsonElement?>,
  newProperties: Map<String, JsonElement?>,
) {
  // The finally block saves settings even if iterating the extensions throws.
  try {
    FleetProjectConfigurator.logger.info { "Running Fleet configurators ${FleetProjectConfiguratorEP.extensionList} with new properties: $newProperties" }
    FleetProjectConfiguratorEP.forEachExtensionSafe {
      it.runConfigurator(project, projectRoot, newProperties, oldProperties)
    }
  } finally {
    // Ensure all workspace settings are saved to disk.
    StoreUtil.saveSettings(project, true)
  }
}

private fun FleetProjectConfigurator.runConfigurator(
  project: Project,
  projectRoot: VirtualFile,
  newProperties: Map<String, JsonElement?>,
  oldProperties: Map<String, JsonElement?>
) {
  FleetProjectConfigurator.logger.trace { "Running configurator ${this::class.qualifiedName}" }
  // A project disposed mid-run is skipped, along with any configurators that follow.
  if (project.isDisposed) return
  // Lookups return null for absent keys, so a key missing from one map and mapped to null in the
  // other counts as unchanged.
  if (trackedProperties().any { oldProperties[it] != newProperties[it] }) {
    try {
      configureProject(project, projectRoot, newProperties)
    }
    catch (e: Throwable) {
      FleetProjectConfigurator.logger.error(e) { "Cannot run project configurator $this" }
    }
  }
}
