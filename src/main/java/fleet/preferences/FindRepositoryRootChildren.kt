/*
 * Maps a path to its last name element as a String.
 */
package fleet.preferences

import java.nio.file.Path
import kotlin.io.path.name

internal object FindRepositoryRootChildren : Function1<Path, String> {
  override fun invoke(path: Path): String = path.name
}
