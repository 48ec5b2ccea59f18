/*
 * Resolves the fonts directory, letting FleetPaths.resolveBasePath choose between the source-tree
 * fonts and the fonts folder.
 */
package fleet.preferences

import java.nio.file.Path

internal object FleetPathsFrontendFontsFontsDir : (() -> Path) {
  override fun invoke() =
    FleetPaths.resolveBasePath(devPath = "frontend.ui/src/main/fonts", customPath = "fonts")
}
