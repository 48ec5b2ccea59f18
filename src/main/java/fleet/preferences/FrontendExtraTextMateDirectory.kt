/*
 * Returns the normalized path .fleet/textmate under the directory given by the user.home system
 * property.
 */
package fleet.preferences

import java.nio.file.Path
import java.nio.file.Paths

internal object FrontendExtraTextMateDirectory : () -> Path {
    override operator fun invoke(): Path {
        return Paths.get(
                System.getProperty(("user.home")),
                (".fleet"),
                ("textmate"),
        ).normalize()
    }
}
