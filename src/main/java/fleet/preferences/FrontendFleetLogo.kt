/*
 * Gives the app icon path by appending /fleet-appicon.png to the frontend app icons directory
 * string.
 */
package fleet.preferences

internal object FrontendFleetLogo : () -> String {
    override operator fun invoke(): String {
        return FleetPaths.Frontend.appIconsDirectory.toString() + "/fleet-appicon.png"
    }
}
