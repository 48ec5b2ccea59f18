/*
 * Finds the backend launcher to start: a non-empty fleet.backend.executable property wins, running
 * from sources yields null, and otherwise an OS-specific path under the normalized base path is
 * returned only if it exists.
 */
package fleet.preferences

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.name

private object BackendExecutable : () -> String? {
    override fun invoke(): String? {
        val explicitExe = fleetProperty("fleet.backend.executable")
            ?.takeIf(String::isNotEmpty)
        if (explicitExe != null) {
            return explicitExe
        }
        if (FleetPaths.isRunningFromSources) {
            return null
        }

        val basePath = FleetPaths.resolveBasePath("", "..").normalize()
        val backendExePath = when {
            // On macOS, the first entry in Frameworks that is a directory and matches
            // FleetPaths.Backend.pattern is used; with no match the result is null.
            Os.isMac -> findBackendEntry(basePath.resolve("Frameworks"))?.resolve("Contents/MacOS/fleet_backend")
            Os.isWindows -> basePath.resolve("backend/bin/fleet_backend.bat")
            Os.isLinux -> basePath.resolve("backend/bin/fleet_backend.sh")
            else -> error("Unknown OS")
        }
        // A candidate that does not exist yields null rather than a dangling path.
        return backendExePath?.takeIf { it.exists() }?.toString()
    }

    private fun matchesBackendEntry(path: Path): Boolean = with(FleetPaths.Backend) {
        path.name.matches(pattern) && path.isDirectory()
    }

    private fun findBackendEntry(searchPath: Path): Path? = try {
        Files.list(searchPath).use { it.filter(::matchesBackendEntry).findFirst().orElse(null) }
    } catch (e: IOException) {
        null
    }
}
