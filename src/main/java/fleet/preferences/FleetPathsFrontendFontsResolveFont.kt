/*
 * Turns a font name into a path string under the fonts directory each time it is invoked.
 */
package fleet.preferences

internal class FleetPathsFrontendFontsResolveFont(private val fontName: String) : (() -> String) {
  override fun invoke(): String {
    return FleetPaths.Frontend.Fonts.fontsDir.resolve(fontName).toString()
  }
}
