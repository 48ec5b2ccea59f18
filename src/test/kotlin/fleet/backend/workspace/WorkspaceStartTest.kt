/*
 * Runs a workspace server and the backend in one JVM and drives the backend through the server's
 * console. Setup writes a small project to a temp directory and starts the workspace. It installs
 * an Application with its plugins if none exists, points telemetry at temp files, then starts
 * FleetStarter against the workspace's port and waits for the backend to connect. All tests share
 * that one backend, so opened documents and project roots carry over between them. The factory's
 * calls run in list order, and a call may read the previous call's output.
 */
package fleet.backend.workspace

import com.intellij.ide.AppLifecycleListener
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.backend.FleetStarter
import fleet.util.UID
import host.HostCommands
import host.Launcher
import host.PluginDescriptorLoader
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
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
import javax.tools.ToolProvider
import kotlin.io.path.readText

/** The workspace server replacement and the backend's start (the launcher's part, then FleetStarter) in one JVM, on loopback. */
class WorkspaceStartTest {
  companion object {
    private lateinit var root: Path
    private lateinit var workspace: Workspace
    private lateinit var console: WorkspaceConsole
    private lateinit var telemetry: Path
    /**
     * The completion call puts its caret at the index of the "    to" line plus 6: that line
     * starts at offset 59, so the caret lands at 65, just after the unfinished "to" inside a
     * function that declares total.
     */
    private const val B_TEXT = "class Gamma {\n  fun second(y: Int) {\n    val total = y + 1\n    to\n  }\n}\n"
    /**
     * Offsets the calls derive from this text: greet's declaration at 54, the declared count at
     * 79, its 42 at 87, the call's count argument at 96, the call's 42 at 103, and a length of
     * 109. So renaming from 96 must report a target starting at 79 and a usage at 96, and
     * extracting 87 to 89 must also find 103.
     */
    private const val C_TEXT = "class Base\nclass Derived : Base\n// Greets by name\nfun greet(name, times) {\nval count = 42\ngreet(count, 42)\n}\n"
    private const val HELLO = "public class Hello {\n  public static void main(String[] args) {\n    System.out.println(1);\n    System.out.println(2);\n  }\n}\n"

    @JvmStatic
    @BeforeAll
    fun start(): Unit = runBlocking {
      root = Files.createTempDirectory("workspace-root")
      Files.writeString(root.resolve("a.kt"), "class Alpha {\n  fun first(x: Int) {\n    val total = x + 1\n  }\n}\n")
      Files.writeString(root.resolve("b.kt"), B_TEXT)
      Files.writeString(root.resolve("run.sh"), "echo hello\n")
      Files.writeString(root.resolve("c.kt"), C_TEXT)
      Files.writeString(Files.createDirectories(root.resolve("lib/util")).resolve("d.kt"), "val d = 1\n")
      Files.writeString(root.resolve("Hello.java"), HELLO)
      // Compiles Hello.java with debug info into classes under the root, the class path from which
      // the debugger call starts Hello.
      ToolProvider.getSystemJavaCompiler().run(null, null, null, "-g", "-d", "$root/classes", "$root/Hello.java")
      workspace = Workspace(root).start(0)
      // The 3 000 ms stream time-out is the one the debugger entry's 4 000 ms delay waits past
      // before sending commands.
      console = WorkspaceConsole(workspace, streamTimeoutMs = 3_000)
      // An Application is created and its plugins loaded only when none is installed yet, and the
      // config path is set only when absent, so an earlier setup in the same JVM is kept.
      if (ApplicationManager.getApplication() == null) {
        if (System.getProperty("idea.config.path") == null) System.setProperty("idea.config.path", Files.createTempDirectory("config").toString())
        val application = Application()
        ApplicationManager.setApplication(application)
        val loader = PluginDescriptorLoader(application)
        loader.loadAll()
        Launcher.HOST_PLUGINS.forEach { loader.loadAll(descriptor = it) }
      }
      telemetry = Files.createTempDirectory("telemetry")
      // Both telemetry files go into the temp directory, so the telemetry test can read them after
      // the application's closing.
      System.setProperty("fleet.ijperf.file", "${telemetry.resolve("ijperf.json")}")
      System.setProperty("fleet.fahrplan.startup.file", "${telemetry.resolve("fahrplan.json")}")
      val args = listOf("FleetStarter", "127.0.0.1", "${workspace.port}")
      // premain runs before main, both with the loopback host and the workspace's port.
      FleetStarter().run {
        premain(args)
        main(args)
      }
      // Setup finishes only once the workspace lists a connected provider and fails after 60
      // seconds, since every test needs the backend attached.
      withTimeout(60_000) { while (workspace.connectedProviders().isEmpty()) delay(50) }
    }

    @JvmStatic
    @AfterAll
    fun stop() {
      runBlocking { BackendWorkspaceManager.shutdownConnections() }
      workspace.stop()
    }
  }

  /**
   * Reads the manager's private static openedWorkspaces map by reflection; single() throws unless
   * exactly one workspace is open.
   */
  private fun backendWorkspace(): BackendWorkspace =
    (BackendWorkspaceManager::class.java.getDeclaredField("openedWorkspaces").apply { isAccessible = true }.get(null) as Map<*, *>).values.single() as BackendWorkspace

  @Test
  fun `services lists every API that the backend registered`() = runBlocking {
    // Only lines indented by two spaces are kept and trimmed, giving the set of names compared
    // with the backend's own list.
    val listed = console.run("services").lines().filter { it.startsWith("  ") }.map { it.trim() }.toSet()
    assertEquals(BackendRpcServices.serviceNames(), listed)
    assertTrue("fleet.api.FsApi" in listed && "fleet.protocol.code.completion.CompletionApi" in listed, listed.toString())
  }

  @Test
  fun `an opened and edited document has the workspace's text in the backend`() = runBlocking {
    console.run("open a.kt")
    // Replaces the five characters at offset 6, Alpha, with Beta, then inserts a comment line at
    // offset 0 with nothing removed, which gives the two lines checked below.
    console.run("edit a.kt 6 5 Beta")
    console.run("edit a.kt 0 0 \"// renamed\\n\"")
    val document = workspace.documents.documents().getValue(root.resolve("a.kt"))
    assertEquals("// renamed\nclass Beta {", document.text.lines().take(2).joinToString("\n"))
    withTimeout(30_000) {
      // Polls until the backend's copy of the document has the workspace's text; while the backend
      // does not yet know the document, the lookup gives null and the loop goes on.
      while (backendWorkspace().documents[document.id.id]?.document?.text != document.text) delay(50)
    }
  }

  @Test
  fun `connectWS moves the backend to another workspace server`() = runBlocking {
    // A second server on the same root, started only for this test and stopped in the finally
    // block.
    val other = Workspace(root).start(0)
    try {
      // The backend moves to the second server and then back, so later tests find it on the
      // original workspace again.
      for ((to, from) in listOf(other to workspace, workspace to other)) {
        val result = FleetStarter().processExternalCommandLine(listOf("connectWS", "127.0.0.1", "${to.port}"), null)
        // connectWS is expected to answer with return code 69 in both directions.
        assertEquals(69, result.returnCode)
        // The move counts as done only when the target has a provider and the source has none
        // left.
        withTimeout(60_000) { while (to.connectedProviders().isEmpty() || from.connectedProviders().isNotEmpty()) delay(50) }
      }
    }
    finally {
      other.stop()
    }
  }

  @Test
  fun `the application's closing writes the telemetry of the backend's calls to the files that the properties name`() {
    // answered once the backend has read the workspace's state, so that call's span has ended
    runBlocking { console.run("call BackendServiceApi getInfo") }
    // A sync publisher runs the listeners before returning, so the files can be read right after.
    ApplicationManager.getApplication().messageBus.syncPublisher(AppLifecycleListener.TOPIC).appClosing()
    for (file in listOf("ijperf.json", "fahrplan.json")) {
      // Both output formats must contain the CodeInsightGateway/state span.
      assertTrue("CodeInsightGateway/state" in telemetry.resolve(file).readText(), file)
    }
  }

  /**
   * A call of one API of the backend, with its arguments (a JSON array, or one made from the previous call's output), what its
   * output must show, and what the platform or another client does [meanwhile].
   */
  private class Call(val api: String, val method: String, val arguments: (String) -> String, val expected: String, val meanwhile: suspend () -> Unit = {}) {
    // Wraps a fixed argument string in a function that ignores the previous call's output.
    constructor(api: String, method: String, arguments: String, expected: String, meanwhile: suspend () -> Unit = {}) : this(api, method, { _ -> arguments }, expected, meanwhile)
  }

  /**
   * Shared by startSession and connectToSession, so the second call attaches to the session the
   * first one started.
   */
  private val sessionId = UID.random()

  /**
   * Shared by the project-root, run-anything, debugger, status and snippet calls, so they all name
   * the same opened project.
   */
  private val projectId = UID.random()

  /** One row per API class: each call must compute its result in the backend from the small project under [root]. */
  private val calls by lazy { listOf(
    Call("FsApi", "listDirectory", """[".", false]""", "\"a.kt\""),
    Call("LocationServiceApi", "getSupportedMediaTypes", "[]", "plaintokens"),
    Call("ProjectRootsHookApi", "getProjectRootStatuses", "[]", "\"Ready\""),
    Call("RunAnythingApi", "findRunAnythingProviders", """["$projectId"]""", "host.plain.shell"),
    Call("CompletionApi", "getCompletionItems", """["b.kt:${B_TEXT.indexOf("    to\n") + 6}", false]""", "[\"total\"]"),
    Call("DaemonApi", "highlights", """["b.kt"]""", "Unresolved name: to"),
    Call("RunTaskCollectorApi", "findRunTask", """["run.sh", 0]""", "sh $root/run.sh"),
    Call("DebugBackendApi", "getSupportedDebuggers", "[]", "\"jvm\""),
    Call("DebugBackendApi", "addBreakpoint", """[{"id": {"id": "${UID.random()}"}, "type": {"id": "java-line"}, "documentId": "${id("Hello.java")}", "line": 2}]""", "true"),
    Call("DebugBackendApi", "startSession", """[{"id": "jvm"}, {"id": "$sessionId"}, "$projectId", {"mainClass": "Hello", "classPath": "$root/classes"}]""", "Success"),
    Call("DebugBackendApi", "connectToSession", """[{"id": "$sessionId"}, "open"]""", "Suspended") {
      // 4 000 ms is longer than the 3 000 ms stream time-out set on the console in setup.
      delay(4_000)
      // after the call's stream time-out: a step runs and stops again, a resume runs the program to its end
      val stepped = console.run("send commands {\"type\": \"StepOver\"}")
      assertTrue("Running" in stepped && "Suspended" in stepped, stepped)
      val resumed = console.run("send commands {\"type\": \"Resume\"}")
      assertTrue("Running" in resumed && "still open" !in resumed, resumed)
    },
    Call("BackendServiceApi", "subscribeForStatusUpdates", """["$projectId"]""", "READY"),
    Call("BackendDiagnosticApi", "subscribeToBackendExceptions", "[]", "run.sh: file is not a directory") {
      delay(1_000)
      // The first root is the project directory under projectId. The second names run.sh, a file,
      // which produces the error the exception stream must show.
      console.run("call ProjectRootsHookApi openProjectRoots [[${projectRoot(projectId, "")}, ${projectRoot(UID.random(), "run.sh")}]]")
    },
    Call("BuildProgressApi", "subscribeForProgresses", "[]", "}},\"title\":\"Build Output\"}]") {
      delay(1_000)
      Files.writeString(root.resolve("build.sh"), "echo built\nsleep 1\n")
      // Writes a build.sh script and then builds the root; the subscription must show that build's
      // progress with the Build Output title.
      HostCommands.run(listOf("build", "$root"))
    },
    Call("PackageApi", "findPackageByDirectory", """["lib/util", {"mainType": "text", "subType": "kt"}]""", "\"lib.util\""),
    Call("ElementInfoApi", "getExpressionTypes", """["c.kt:${C_TEXT.indexOf("count,")}-${C_TEXT.indexOf("count,") + 5}"]""", "val count"),
    Call("SnippetsApi", "createResolveSession", """[{"documentDescriptor": {"type": "Document", "documentId": "$cId"}, "expressions": [{"name": "a", "expressionString": "\"x\""}, {"name": "b", "expressionString": "a"}], "shortenReferences": false}]""", "snippet#vars#"),
    Call("snippet#vars#", "resolve", """[{"snippetId": "$projectId", "snippetBorders": {"file": {"type": "Document", "documentId": "$cId"}, "targetRange": {"start": 0, "end": ${C_TEXT.length}}}, "affectedScope": {"type": "All"}, "segments": [{"name": "a", "placeholderIndex": 0, "interval": {"start": ${C_TEXT.indexOf("count")}, "end": ${C_TEXT.indexOf("count") + 5}}, "defaultValue": "total"}, {"name": "b", "placeholderIndex": 1, "interval": {"start": ${C_TEXT.indexOf("count,")}, "end": ${C_TEXT.indexOf("count,") + 5}}, "defaultValue": ""}]}]""", "greet(total"),
    Call("JvmProjectModelApi", "getAvailableProjects", "[]", "\"id\":\"${root.fileName}\""),
    Call("DocumentationApi", "getDocumentation", """["c.kt:${C_TEXT.indexOf("greet(count")}"]""", "Greets by name"),
    Call("FormatterApi", "formatDocument", """["c.kt", [{"start": 0, "end": ${C_TEXT.length}}]]""", """"insert":"    val count = 42\n    """"),
    Call("NavigationApi", "findUsages", """["c.kt:${C_TEXT.indexOf("greet")}", "ProjectFiles"]""", "\"linePreview\":\"greet(count, 42)\""),
    Call("ParameterInfoApi", "getParameterInfo", """["c.kt:${C_TEXT.indexOf(", 42") + 2}"]""", "name, times"),
    Call("RenameApi", "createRenameSession", "[]", "rename#"),
    Call("rename#", "getRenameTargets", """["c.kt:${C_TEXT.indexOf("count,")}", true]""", "\"targetRange\":{\"start\":${C_TEXT.indexOf("count")},"),
    Call("rename#", "getRenamedUsages", { targets -> """["${Regex("\"id\":\"([^\"]+)\"").find(targets)!!.groupValues[1]}"]""" }, "\"targetRange\":{\"start\":${C_TEXT.indexOf("count,")},"),
    Call("ExtractApi", "getTargetsAndOccurrences", """["c.kt:${C_TEXT.indexOf("42")}-${C_TEXT.indexOf("42") + 2}", "variable"]""", "\"targetRange\":{\"start\":${C_TEXT.lastIndexOf("42")},"),
    Call("TypeHierarchyApi", "getSuperSymbols", """["c.kt:${C_TEXT.indexOf("Derived")}"]""", "\"renderText\":\"Base\""),
    Call("FindSymbolApi", "findSymbolsInDocument", """["c.kt", "gre", false]""", "\"name\":\"greet\""),
    Call("WatchApi", "watchRecursively", """[".", null]""", "\"new.kt\"") {
      // The file is created a second after the watch starts, so it appears as a change under the
      // watched root.
      delay(1_000)
      Files.writeString(root.resolve("lib/new.kt"), "val created = 1\n")
    },
    Call("WatchApi", "watch", """["lib/util/d.kt", null]""", "\"d.kt\"") {
      delay(1_000)
      // Rewriting the watched file after the watch has begun must produce output naming d.kt.
      Files.writeString(root.resolve("lib/util/d.kt"), "val d = 2\n")
    },
  ) }

  /**
   * Builds one project root as JSON, with the file address for the path under root encoded by its
   * kotlinx serializer against the workspace's host id.
   */
  private fun projectRoot(id: UID, path: String) =
    """{"id": "$id", "fileAddress": ${Json.encodeToString(FileAddress.serializer(), FileAddress(workspace.hostId, ProtocolPath.fromNioPath(root.resolve(path))))}, "projectType": "intellij", "meta": null}"""

  /**
   * Map.getValue throws NoSuchElementException when the path has no document, so the file must be
   * opened first.
   */
  private fun id(path: String) = workspace.documents.documents().getValue(root.resolve(path)).id.id

  /**
   * A getter, so the lookup runs only when calls is first built, which happens after the factory
   * has opened c.kt.
   */
  private val cId get() = id("c.kt")

  @TestFactory
  fun `a call of each API returns a computed result`(): List<DynamicTest> {
    // Opens the project directory as a root before any call; the hook must answer with an empty
    // JSON object.
    val opened = runBlocking { console.run("call ProjectRootsHookApi openProjectRoots [[${projectRoot(projectId, "")}]]") }
    assertEquals("{}", opened)
    runBlocking { listOf("b.kt", "run.sh", "c.kt", "Hello.java").forEach { console.run("open $it") } }
    // Holds the last call's output for the next call's argument function, such as the rename
    // target id. The dynamic tests therefore depend on running in list order.
    var previous = ""
    return calls.map { call ->
      DynamicTest.dynamicTest("${call.api}.${call.method}") {
        val output = runBlocking {
          // Launched inside runBlocking, meanwhile runs alongside the console call, and
          // runBlocking returns only after both have finished.
          launch { call.meanwhile() }
          console.run("call ${call.api} ${call.method} ${call.arguments(previous)}")
        }
        previous = output
        assertTrue(call.expected in output, output)
      }
    }
  }
}
