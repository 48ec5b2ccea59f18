// Stands in for the IDE's own build and run configuration actions that the host starts from its console: build the roots of
// the open projects that hold a build script, and add a run configuration for a file as a user does in the run configurations
// dialog (the one that the producers of `com.intellij.runConfigurationProducer` make for the file, under the user's name).
package host

import com.intellij.execution.Location
import com.intellij.execution.PsiLocation
import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import host.plain.PlainShellBuild
import java.io.File
import java.nio.file.Paths

object RunCommands {
  /** Builds each content root of the open projects that holds the build script ([folder]: only that root). */
  fun build(folder: String?): String {
    val wanted = folder?.let { File(it).absoluteFile.normalize() }
    val builds = ProjectManager.getInstance().openProjects.flatMap { project ->
      PlainShellBuild.scriptRoots(project).filter { wanted == null || it == wanted }.map { project to it }
    }
    builds.forEach { (project, root) -> PlainShellBuild.build(project, root) }
    return builds.joinToString("\n") { "Building ${it.second}" }.ifEmpty { "No ${PlainShellBuild.SCRIPT} to build" }
  }

  /** Adds the run configuration [name] that the producers make for the file [path] of an open project to its run manager. */
  fun addRunConfiguration(name: String, path: String): String {
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(Paths.get(path).toAbsolutePath().normalize())
      ?: return "No file $path"
    val project = ProjectManager.getInstance().openProjects.firstOrNull { project ->
      ProjectRootManager.getInstance(project).contentRoots.any { file.path.startsWith(it.path + "/") }
    } ?: return "$path is in no open project"
    val settings = ApplicationManager.getApplication().runReadAction<RunnerAndConfigurationSettings?> {
      val location = PsiManager.getInstance(project).findFile(file)?.let { PsiLocation(it) }
      ConfigurationContext.getFromContext(DataContext { key -> location.takeIf { key == Location.DATA_KEY.name } }, ActionPlaces.UNKNOWN).configuration
    } ?: return "No run configuration for $path"
    settings.name = name
    RunManager.getInstance(project).addConfiguration(settings)
    return "Added $name (${settings.configuration.name}) to ${project.name}"
  }
}
