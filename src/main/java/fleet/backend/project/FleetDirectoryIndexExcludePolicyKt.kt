/*
 * Holds the logger shared by both files and the one function that replaces a project's excluded
 * directories. The new set is stored in ExcludedDirectoriesFromSettings inside a write action and
 * a roots change, so the exclude policy's next answer reflects it and dependencies are rescanned
 * if needed.
 */
package fleet.backend.project

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.RootsChangeRescanningInfo
import com.intellij.openapi.roots.ex.ProjectRootManagerEx
import fleet.backend.writeAction
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

private const val EXCLUDED = "excluded"
internal val logger : KLogger by lazy { KLoggers.logger(ExcludedDirectoriesFromSettings::class) }

internal fun changeExcludedDirectories(project: Project, value: Set<String>) {
  val settings = project.service<ExcludedDirectoriesFromSettings>()
  // An equal set skips the write action and the roots change entirely.
  if (settings.excludedDirectories != value) {
    if (logger.isTraceEnabled) {
      logger.trace("changing excluded directories to $value")
    }
    writeAction {
      ProjectRootManagerEx.getInstanceEx(project).makeRootsChange(
        Runnable {
          settings.excludedDirectories = value
        },
        RootsChangeRescanningInfo.RESCAN_DEPENDENCIES_IF_NEEDED
      )
    }
  }
}
