/*
 * Returns whatever FleetPaths.resolveBasePath gives for two empty relative names.
 */
package fleet.preferences

import java.nio.file.Path

internal object FleetRootInit : Function0<Path> {
  override fun invoke(): Path = FleetPaths.resolveBasePath("", "")
}
