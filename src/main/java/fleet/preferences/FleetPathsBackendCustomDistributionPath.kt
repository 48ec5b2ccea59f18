/*
 * Supplies the backend distribution override, read from the fleet.backend.distribution property,
 * as a nullable string.
 */
package fleet.preferences

internal object FleetPathsBackendCustomDistributionPath : (() -> String?) {
  override fun invoke() =
    fleetProperty(name = "fleet.backend.distribution")
}
