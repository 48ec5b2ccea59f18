/*
 * Gives the user-editable keymap directory, .fleet/keymap under the user.home system property,
 * normalized into one path.
 */
package fleet.preferences

import java.nio.file.Path
import java.nio.file.Paths

internal object FleetPathsFrontendEditableKeymapDirectory : (() -> Path) {
  override fun invoke(): Path {
    return Paths.get(System.getProperty("user.home"), ".fleet", "keymap")
      .normalize()
  }
}
