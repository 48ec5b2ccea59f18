/*
 * Opens a project in a temporary folder and checks its exclude policy. The fsd folder under .fleet
 * of the single content root is excluded from the start, and the user's directories are added
 * after it. Setting the same set twice must fire only one roots change.
 */
package fleet.backend.project

import com.intellij.ProjectTopics
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.openapi.roots.ModuleRootEvent
import com.intellij.openapi.roots.ModuleRootListener
import com.intellij.openapi.roots.ProjectRootManager
import host.PluginDescriptorLoader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Files

class ExcludedDirectoriesTest {
  @Test
  fun `the user's excluded directories join the fsd folder of each content root, with one roots change per new set`() {
    val application = Application()
    ApplicationManager.setApplication(application)
    PluginDescriptorLoader(application).loadAll()
    val project = ProjectManagerEx.getInstanceEx().openProject(Files.createTempDirectory("excluded"))!!
    val root = ProjectRootManager.getInstance(project).contentRoots.single().url
    var changes = 0
    // Counts every roots change published on the project's message bus from here on.
    project.messageBus.connect().subscribe(ProjectTopics.PROJECT_ROOTS, object : ModuleRootListener {
      override fun rootsChanged(event: ModuleRootEvent) {
        changes++
      }
    })
    val policy = FleetDirectoryIndexExcludePolicy(project)
    // Before any change, only the fsd folder of the one content root is excluded.
    assertEquals(listOf("$root/.fleet/fsd"), policy.getExcludeUrlsForProject().asList())

    changeExcludedDirectories(project, setOf("$root/build"))
    // The repeated set equals the current one, so it must not fire a second roots change.
    changeExcludedDirectories(project, setOf("$root/build"))
    assertEquals(listOf("$root/.fleet/fsd", "$root/build"), policy.getExcludeUrlsForProject().asList())
    assertEquals(1, changes)
  }
}
