/*
 * Finds the fsdaemon binary: an explicit fleet.fsdaemon property path wins, otherwise
 * FleetPaths.resolveBasePath picks between the dev and custom locations.
 */
package fleet.preferences

import java.nio.file.Path

internal object FleetPathsBinariesFsdaemon : (() -> Path) {
  override fun invoke(): Path {
    val devPath = "build/build/native/fsd/fsdaemon"
    val customPath = "bin/fsdaemon"
    return fleetProperty(name = "fleet.fsdaemon")?.let { Path.of(it) }
    ?: run {
      // On Windows both candidates gain .exe, e.g. bin/fsdaemon.exe.
      if (Os.isWindows) {
        FleetPaths.resolveBasePath("${devPath}.exe", "${customPath}.exe")
      }
      else {
        FleetPaths.resolveBasePath(devPath, customPath)
      }
    }
  }
}
