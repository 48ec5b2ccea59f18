/*
 * Builds the dev app icon's path as a string inside the app icons directory.
 */
package fleet.preferences

internal object FleetPathsFrontendDevAppIcon : (() -> String) {
  override fun invoke(): String {
    return "${FleetPaths.Frontend.appIconsDirectory}/fleet-appicon-dev.png"
  }
}
