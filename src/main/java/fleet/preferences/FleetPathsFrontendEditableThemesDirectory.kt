/*
 * Gives the user-editable themes directory, .fleet/themes under the user.home system property,
 * normalized into one path.
 */
package fleet.preferences

import java.nio.file.Path
import java.nio.file.Paths

internal object FleetPathsFrontendEditableThemesDirectory : (() -> Path) {
  override fun invoke(): Path {
    return Paths.get(System.getProperty("user.home"), ".fleet", "themes")
      .normalize()
  }
}
