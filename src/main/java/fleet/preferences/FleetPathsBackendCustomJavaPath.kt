/*
 * Supplies the backend Java override, read from the fleet.backend.java property, as a nullable
 * string.
 */
package fleet.preferences

internal object FleetPathsBackendCustomJavaPath : (() -> String?) {
  override fun invoke() =
    fleetProperty(name = "fleet.backend.java")
}
