/*
 * Configures a target environment of type FleetExecApiTargetEnvironmentType.TYPE_ID that acts as
 * its own persistent state.
 */
package fleet.backend.target

import com.intellij.execution.target.TargetEnvironmentConfiguration
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.util.PathMapper
import fleet.api.FileAddress

data class FleetExecApiTargetEnvironmentConfiguration @JvmOverloads constructor(
  var projectRootFileAddress: FileAddress,
  val mergeEnvironmentVariables: Boolean = true,
  val targetMapper: PathMapper? = null
) : TargetEnvironmentConfiguration(FleetExecApiTargetEnvironmentType.TYPE_ID), PersistentStateComponent<FleetExecApiTargetEnvironmentConfiguration> {

  override var projectRootOnTarget: String = ""

  /**
   * Returns the live instance, so saved state reflects later field changes.
   */
  override fun getState(): FleetExecApiTargetEnvironmentConfiguration = this

  override fun loadState(state: FleetExecApiTargetEnvironmentConfiguration) {
    // Only the file address is restored; projectRootOnTarget, the merge flag and the mapper keep
    // their current values.
    projectRootFileAddress = state.projectRootFileAddress
  }
}
