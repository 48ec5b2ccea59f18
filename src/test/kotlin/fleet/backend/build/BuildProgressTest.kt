package fleet.backend.build

import com.intellij.build.DefaultBuildDescriptor
import com.intellij.build.SyncViewManager
import com.intellij.build.events.FinishBuildEvent
import com.intellij.build.events.OutputBuildEvent
import com.intellij.build.events.StartBuildEvent
import com.intellij.build.events.SuccessResult
import com.intellij.openapi.project.ex.ProjectManagerEx
import fleet.api.BuildProgressApi
import fleet.api.BuildProgressEvent
import fleet.api.BuildResult
import fleet.backend.project.TestProjects
import fleet.backend.workspace.BackendRpcServices
import fleet.util.lifetimes.LifetimeSource
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class BuildProgressTest {
  @TempDir
  lateinit var dir: Path

  @Test
  fun `the events of a platform build are streamed for its progress and kept once it finishes`() = runBlocking {
    TestProjects.application()
    val lifetime = LifetimeSource()
    BackendRpcServices.addServices(lifetime, mapOf(BuildProgressApi::class to { BackendBuildProgressService() }))
    val api = BackendRpcServices.resolve(BuildProgressApi::class.qualifiedName!!)!!.instance as BuildProgressApi
    val project = ProjectManagerEx.getInstanceEx().openProject(dir)!!
    BackendBuildProgressListener.subscribe(project)
    val view = project.getService(SyncViewManager::class.java)
    val buildId = Any()

    view.onEvent(buildId, StartBuildEvent(DefaultBuildDescriptor(buildId, "build", dir.toString(), 0), "started"))
    val progress = api.subscribeForProgresses().first { it.isNotEmpty() }.single()
    view.onEvent(buildId, OutputBuildEvent(buildId, "compiling<br>done", true))
    view.onEvent(buildId, FinishBuildEvent(buildId, "finished", SuccessResult()))

    val events = listOf(fleet.api.StartBuildEvent(0), BuildProgressEvent.Event(1, "compiling\ndone", true),
                        fleet.api.FinishBuildEvent(2, BuildResult.Success))
    assertEquals(events, api.subscribe(progress.id, 0).take(3).toList())
    assertEquals(events.drop(1), api.subscribe(progress.id, 1).take(2).toList())
    assertEquals(events, api.getEvents(progress.id, null).toList())
    assertEquals(emptyList<BuildProgressEvent>(), api.getEvents(progress.id, BuildResult.Failure).toList())
    assertEquals(emptyList<Any>(), api.subscribeForProgresses().first())
    lifetime.terminate()
  }
}
