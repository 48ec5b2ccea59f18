/*
 * Supplies the cached-libraries directory, a fleet-cached-libs folder under the platform's system
 * path.
 */
package fleet.backend.fs

import com.intellij.openapi.application.PathManager

import java.nio.file.Path
import java.nio.file.Paths

internal object LibrariesPathProvider : () -> Path {
  override fun invoke(): Path = Paths.get(PathManager.getSystemPath(), "fleet-cached-libs")
}
