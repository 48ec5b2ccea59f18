/*
 * Finds the launcher binary: an explicit fleet.launcher property path wins, otherwise
 * FleetPaths.resolveBasePath picks between the dev and custom locations.
 */
package fleet.preferences

import java.nio.file.Path

internal object FleetPathsBinariesLauncher : (() -> Path) {
  override fun invoke(): Path {
    val devPath = "build/build/native/launcher/fleet"
    val customPath = "bin/fleet"
    return fleetProperty(name = "fleet.launcher")?.let { Path.of(it) }
    ?: run {
      // On Windows both candidates gain .exe, e.g. bin/fleet.exe.
      if (Os.isWindows) {
        FleetPaths.resolveBasePath("${devPath}.exe", "${customPath}.exe")
      }
      else {
        FleetPaths.resolveBasePath(devPath, customPath)
      }
    }
  }
}
