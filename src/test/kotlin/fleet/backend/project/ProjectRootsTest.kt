/*
 * Opens project roots through the hook api of a fresh workspace, on one application shared by the
 * whole class. It waits on the stream of root statuses with a thirty second limit. The tests
 * follow a root from opening to ready to closing, check which roots fail or are ignored, and ask
 * for the package of a folder inside an opened root.
 */
package fleet.backend.project

import com.intellij.openapi.module.ModuleManager
import fleet.api.ProjectRoot
import fleet.api.ProjectRootId
import fleet.api.ProjectRootStatus
import fleet.api.workspace.document.MediaType
import fleet.util.UID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class ProjectRootsTest {
  companion object {
    @JvmStatic
    @BeforeAll
    fun application() = TestProjects.application()
  }

  @TempDir
  lateinit var dir: Path

  @Test
  fun `a project root opened from a folder reaches ready status and closes`() = runBlocking {
    val ws = TestProjects.workspace()
    val api = FleetProjectRootsHookApiImpl(ws)
    val root = TestProjects.open(api, dir)
    val project = ws.projects.getValue(root.id).ijProject
    // Both sides use the real path of dir, and the filter keeps only the content roots that lie
    // inside it.
    assertEquals(listOf(dir.toRealPath().toString()), ModuleManager.getInstance(project).modules.flatMap { it.contentRoots }
      .map { it.path }.filter { it.startsWith(dir.toRealPath().toString()) })

    // Opening an empty list closes every open root, so the status map becomes empty.
    api.openProjectRoots(emptyList())
    withTimeout(30_000) { api.getProjectRootStatuses().first { it.isEmpty() } }
    assertFalse(root.id in ws.projects)
    assertTrue(project.isDisposed)
  }

  @Test
  fun `a root that is a file fails and a root of another type is ignored`() = runBlocking {
    val api = FleetProjectRootsHookApiImpl(TestProjects.workspace())
    val file = ProjectRoot(ProjectRootId(UID.random()), TestProjects.address(Files.writeString(dir.resolve("a.txt"), "")), "intellij", null)
    val other = ProjectRoot(ProjectRootId(UID.random()), TestProjects.address(dir), "gradle", null)
    api.openProjectRoots(listOf(file, other))
    // Waits until the file's root has a status; the gradle root never gets one.
    val statuses = withTimeout(30_000) { api.getProjectRootStatuses().first { file.id in it } }
    assertTrue(statuses.getValue(file.id) is ProjectRootStatus.Failed)
    assertFalse(other.id in statuses)
  }

  @Test
  fun `the package name of a directory`() = runBlocking {
    val ws = TestProjects.workspace()
    TestProjects.open(FleetProjectRootsHookApiImpl(ws), dir)
    val directory = Files.createDirectories(dir.resolve("a/b"))
    // The folder a/b under the opened root maps to the package a.b.
    assertEquals("a.b", FleetPackageApi().findPackageByDirectory(TestProjects.address(directory), MediaType("text", "PlainTokens")))
  }
}
