package fleet.backend.project

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.LocalFileSystem
import fleet.api.FileAddress
import fleet.api.ProjectRoot
import fleet.api.ProjectRootId
import fleet.api.ProjectRootStatus
import fleet.backend.fs.fileAddress
import fleet.backend.workspace.BackendClocks
import fleet.backend.workspace.BackendWorkspace
import fleet.rpc.ktor.httpClientEngine
import fleet.util.UID
import fleet.util.lifetimes.LifetimeSource
import host.Launcher
import host.PluginDescriptorLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import java.nio.file.Path

/** The application with the descriptors on the class path, a workspace, and project roots opened as the client opens them. */
object TestProjects {
  private var application: Application? = null

  /** An application as the launcher makes it (with the host's language plugin), unless it is already the current one. */
  fun application() {
    if (application == null || ApplicationManager.getApplication() !== application) {
      application = Application().also { application ->
        ApplicationManager.setApplication(application)
        val loader = PluginDescriptorLoader(application)
        loader.loadAll()
        Launcher.HOST_PLUGINS.forEach { loader.loadAll(descriptor = it) }
      }
    }
  }

  fun workspace() = BackendWorkspace(httpClientEngine(), BackendClocks(), CoroutineScope(SupervisorJob()), LifetimeSource())

  fun address(path: Path): FileAddress = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!.fileAddress()!!

  /** Opens [dir] as a root of [api] and waits until it is ready. */
  suspend fun open(api: FleetProjectRootsHookApiImpl, dir: Path): ProjectRoot {
    val root = ProjectRoot(ProjectRootId(UID.random()), address(dir), "intellij", null)
    api.openProjectRoots(listOf(root))
    withTimeout(30_000) { api.getProjectRootStatuses().first { it[root.id] == ProjectRootStatus.Ready } }
    return root
  }
}
