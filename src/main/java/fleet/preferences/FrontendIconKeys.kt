/*
 * Locates the IconKeys.kt source file by resolving its relative path under FleetPaths.fleetRoot.
 */
package fleet.preferences

import java.nio.file.Path

internal object FrontendIconKeys : () -> Path {
    override operator fun invoke(): Path {
        return FleetPaths.fleetRoot.resolve(("frontend/src/main/java/fleet/frontend/icons/IconKeys.kt"))
    }
}
