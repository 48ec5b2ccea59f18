package fleet.backend.project

import com.intellij.openapi.components.Service

/** The directory URLs that the user's settings exclude from the project (read by [FleetDirectoryIndexExcludePolicy]). */
@Service(Service.Level.PROJECT)
class ExcludedDirectoriesFromSettings {
  @Volatile
  var excludedDirectories: Set<String> = emptySet()
}
