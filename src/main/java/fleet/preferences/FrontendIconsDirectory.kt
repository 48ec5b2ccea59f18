/*
 * Resolves the frontend icons directory with FleetPaths.resolveBasePath, given a source-tree path
 * and the name icons.
 */
package fleet.preferences

import java.nio.file.Path

internal object FrontendIconsDirectory : () -> Path {
    override operator fun invoke(): Path {
        return FleetPaths.resolveBasePath(("frontend.resources/resources/frontend/icons"), ("icons"))
    }
}
