/*
 * Resolves the app icons directory, letting FleetPaths.resolveBasePath choose between the
 * source-tree icons and the icons folder.
 */
package fleet.preferences

import java.nio.file.Path

internal object FleetPathsFrontendAppIconsDirectory : (() -> Path) {
  override fun invoke(): Path {
    return FleetPaths.resolveBasePath(devPath = "app.common/src/main/icons", customPath = "icons")
  }
}
