/*
 * Checks that a project root's build.sh runs when the root is opened and again on the host "build"
 * command. BackendBuildProgressService shows each run as a progress whose events are the start,
 * the script's output, an exit message on failure and a finish with the result. The script waits
 * for a file named go, so finish can read the first events while the build is still running. It
 * then releases the build, waits for the progress to leave the active list, and reads the events
 * stored under the result.
 */
package fleet.backend.build

import fleet.api.BuildProgressApi
import fleet.api.BuildProgressEvent
import fleet.api.BuildResult
import fleet.api.FinishBuildEvent
import fleet.api.StartBuildEvent
import fleet.backend.project.FleetProjectRootsHookApiImpl
import fleet.backend.project.TestProjects
import fleet.backend.workspace.BackendRpcServices
import fleet.util.lifetimes.LifetimeSource
import host.HostCommands
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class BuildProgressTest {
  @TempDir
  lateinit var tempDir: Path

  /**
   * Lazy because JUnit injects tempDir after the instance is built. toRealPath resolves symbolic
   * links in the temporary path.
   */
  private val dir: Path by lazy { tempDir.toRealPath() }

  /** A build script that prints a line, then waits for the file `go` and ends with [exitCode]. */
  private fun script(exitCode: Int) = "echo compiling\nwhile [ ! -e go ]; do sleep 0.1; done\nexit $exitCode\n"

  /**
   * Event ids count up from 0: the start is 0 and the echoed line is 1, before go exists.
   */
  private val started = listOf(StartBuildEvent(0), BuildProgressEvent.Event(1, "compiling\n", true))

  /** Checks the running build's first events, lets it end (the file `go`) and leave the progresses, then gives its events, kept as finished with [result]. */
  private suspend fun finish(api: BuildProgressApi, result: BuildResult): List<BuildProgressEvent> = withTimeout(30_000) {
    // Waits for the first non-empty list of active progresses, and requires exactly one running
    // build.
    val progress = api.subscribeForProgresses().first { it.isNotEmpty() }.single()
    // Subscribing from id 0 and taking two events reads the start and the output, which are both
    // emitted while the script is still blocked on go.
    assertEquals(started, api.subscribe(progress.id, 0).take(2).toList())
    Files.createFile(dir.resolve("go"))
    // Subscribing from id 1 replays from the output line onward. Collection stops at the
    // FinishBuildEvent, which is left out.
    val events = api.subscribe(progress.id, 1).takeWhile { it !is FinishBuildEvent }.toList()
    // Waits until the progress has left the active list, so the run has ended before go is deleted
    // and the next run would block again.
    api.subscribeForProgresses().first { progress !in it }
    Files.delete(dir.resolve("go"))
    val otherResult = if (result == BuildResult.Success) BuildResult.Failure else BuildResult.Success
    // Events are stored under the result the build finished with, so asking for the opposite
    // result yields nothing.
    assertEquals(emptyList<BuildProgressEvent>(), api.getEvents(progress.id, otherResult).toList())
    // The stored list begins with the start event and ends with the finish. Without those two it
    // must equal what the live subscription saw.
    api.getEvents(progress.id, result).toList().also { assertEquals(it.drop(1).dropLast(1), events) }
  }

  @Test
  fun `a root's build script runs when its project opens and on the build command, and its progress shows its output and result`() = runBlocking {
    TestProjects.application()
    val lifetime = LifetimeSource()
    BackendRpcServices.addServices(lifetime, mapOf(BuildProgressApi::class to { BackendBuildProgressService() }))
    val api = BackendRpcServices.resolve(BuildProgressApi::class.qualifiedName!!)!!.instance as BuildProgressApi
    Files.writeString(dir.resolve("build.sh"), script(3))
    TestProjects.open(FleetProjectRootsHookApiImpl(TestProjects.workspace()), dir)

    // script(3) exits with 3, so event 2 is the exit message and the finish is event 3.
    val failure = BuildProgressEvent.Event(2, "build.sh exited with code 3\n", false)
    assertEquals(started + failure + FinishBuildEvent(3, BuildResult.Failure), finish(api, BuildResult.Failure))

    Files.writeString(dir.resolve("build.sh"), script(0))
    // The command's reply names the directory. This run exits 0, so there is no exit message and
    // the finish is event 2.
    assertEquals("Building $dir", HostCommands.run(listOf("build", "$dir")))
    assertEquals(started + FinishBuildEvent(2, BuildResult.Success), finish(api, BuildResult.Success))
    // Ends the lifetime the RPC services were added under.
    lifetime.terminate()
  }
}
