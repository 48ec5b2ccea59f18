package fleet.backend.workspace

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.backend.FleetStarter
import fleet.util.UID
import host.Launcher
import host.PluginDescriptorLoader
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestFactory
import workspace.Workspace
import workspace.WorkspaceConsole
import java.nio.file.Files
import java.nio.file.Path

/** The workspace server replacement and the backend's start (the launcher's part, then FleetStarter) in one JVM, on loopback. */
class WorkspaceStartTest {
  companion object {
    private lateinit var root: Path
    private lateinit var workspace: Workspace
    private lateinit var console: WorkspaceConsole
    private const val B_TEXT = "class Gamma {\n  fun second(y: Int) {\n    val total = y + 1\n    to\n  }\n}\n"

    @JvmStatic
    @BeforeAll
    fun start(): Unit = runBlocking {
      root = Files.createTempDirectory("workspace-root")
      Files.writeString(root.resolve("a.kt"), "class Alpha {\n  fun first(x: Int) {\n    val total = x + 1\n  }\n}\n")
      Files.writeString(root.resolve("b.kt"), B_TEXT)
      Files.writeString(root.resolve("run.sh"), "echo hello\n")
      workspace = Workspace(root).start(0)
      console = WorkspaceConsole(workspace, streamTimeoutMs = 3_000)
      if (ApplicationManager.getApplication() == null) {
        if (System.getProperty("idea.config.path") == null) System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
        val application = Application()
        ApplicationManager.setApplication(application)
        val loader = PluginDescriptorLoader(application)
        loader.loadAll()
        Launcher.HOST_PLUGINS.forEach { loader.loadAll(descriptor = it) }
      }
      val args = listOf("FleetStarter", "127.0.0.1", "${workspace.port}")
      FleetStarter().run {
        premain(args)
        main(args)
      }
      withTimeout(60_000) { while (workspace.connectedProviders().isEmpty()) delay(50) }
    }

    @JvmStatic
    @AfterAll
    fun stop() {
      runBlocking { BackendWorkspaceManager.shutdownConnections() }
      workspace.stop()
    }
  }

  private fun backendWorkspace(): BackendWorkspace =
    (BackendWorkspaceManager::class.java.getDeclaredField("openedWorkspaces").apply { isAccessible = true }.get(null) as Map<*, *>).values.single() as BackendWorkspace

  @Test
  fun `services lists every API that the backend registered`() = runBlocking {
    val listed = console.run("services").lines().filter { it.startsWith("  ") }.map { it.trim() }.toSet()
    assertEquals(BackendRpcServices.serviceNames(), listed)
    assertTrue("fleet.api.FsApi" in listed && "fleet.protocol.code.completion.CompletionApi" in listed, listed.toString())
  }

  @Test
  fun `an opened and edited document has the workspace's text in the backend`() = runBlocking {
    console.run("open a.kt")
    console.run("edit a.kt 6 5 Beta")
    console.run("edit a.kt 0 0 \"// renamed\\n\"")
    val document = workspace.documents.documents().getValue(root.resolve("a.kt"))
    assertEquals("// renamed\nclass Beta {", document.text.lines().take(2).joinToString("\n"))
    withTimeout(30_000) {
      while (backendWorkspace().documents[document.id.id]?.document?.text != document.text) delay(50)
    }
  }

  @Test
  fun `connectWS moves the backend to another workspace server`() = runBlocking {
    val other = Workspace(root).start(0)
    try {
      for ((to, from) in listOf(other to workspace, workspace to other)) {
        val result = FleetStarter().processExternalCommandLine(listOf("connectWS", "127.0.0.1", "${to.port}"), null)
        assertEquals(69, result.returnCode)
        withTimeout(60_000) { while (to.connectedProviders().isEmpty() || from.connectedProviders().isNotEmpty()) delay(50) }
      }
    }
    finally {
      other.stop()
    }
  }

  /** A call of one API of the backend, with its arguments (a JSON array) and what its output must show. */
  private class Call(val api: String, val method: String, val arguments: String, val expected: String)

  private val projectId = UID.random()

  /** One row per API class: each call must compute its result in the backend from the small project under [root]. */
  private val calls = listOf(
    Call("FsApi", "listDirectory", """[".", false]""", "\"a.kt\""),
    Call("LocationServiceApi", "getSupportedMediaTypes", "[]", "plaintokens"),
    Call("ProjectRootsHookApi", "getProjectRootStatuses", "[]", "\"Ready\""),
    Call("RunAnythingApi", "findRunAnythingProviders", """["$projectId"]""", "host.plain.shell"),
    Call("CompletionApi", "getCompletionItems", """["b.kt:${B_TEXT.indexOf("    to\n") + 6}", false]""", "[\"total\"]"),
    Call("DaemonApi", "highlights", """["b.kt"]""", "Unresolved name: to"),
    Call("RunTaskCollectorApi", "findRunTask", """["run.sh", 0]""", "sh $root/run.sh"),
    Call("DebugBackendApi", "getSupportedDebuggers", "[]", "\"jvm\""),
  )

  @TestFactory
  fun `a call of each API returns a computed result`(): List<DynamicTest> {
    val address = Json.encodeToString(FileAddress.serializer(), FileAddress(workspace.hostId, ProtocolPath.fromNioPath(root)))
    val opened = runBlocking {
      console.run("""call ProjectRootsHookApi openProjectRoots [[{"id": "$projectId", "fileAddress": $address, "projectType": "intellij", "meta": null}]]""")
    }
    assertEquals("{}", opened)
    runBlocking { listOf("b.kt", "run.sh").forEach { console.run("open $it") } }
    return calls.map { call ->
      DynamicTest.dynamicTest("${call.api}.${call.method}") {
        val output = runBlocking { console.run("call ${call.api} ${call.method} ${call.arguments}") }
        assertTrue(call.expected in output, output)
      }
    }
  }
}
