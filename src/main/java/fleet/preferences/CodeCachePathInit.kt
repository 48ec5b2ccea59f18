/*
 * Places the downloaded code cache in a fixed subdirectory of FleetPaths.cachesDirectoryPath.
 */
package fleet.preferences

import java.nio.file.Path

internal object CodeCachePathInit : Function0<Path> {
    override fun invoke(): Path =
        Path.of(FleetPaths.cachesDirectoryPath, "downloaded-code-cache")
}
