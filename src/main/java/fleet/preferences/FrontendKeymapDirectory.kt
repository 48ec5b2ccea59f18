/*
 * Resolves the keymap directory with FleetPaths.resolveBasePath from a source-tree path and the
 * name keymap, then normalizes it.
 */
package fleet.preferences

import java.nio.file.Path

internal object FrontendKeymapDirectory : () -> Path {
    override operator fun invoke(): Path {
        return FleetPaths.resolveBasePath(("app.common/src/main/keymap"), ("keymap")).normalize()
    }
}
