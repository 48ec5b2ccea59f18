/*
 * Checks the backend's run support against a workspace whose global connection routes ExecApi to a
 * LocalHost, so processes start on this machine. Before each test the application is set up, the
 * connection is swapped in, and a fresh workspace opens the temp folder as a project root; after
 * each test the previous connection is put back. The tests cover a file's run task and running it
 * in a target environment, run configurations added through host commands, run-anything commands,
 * and the JVM project model and runtime classpath.
 */
package fleet.backend.execution

import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetProgressIndicator
import com.intellij.execution.target.TargetedCommandLine
import com.intellij.execution.target.value.TargetValue
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.roots.SourceFolder
import com.intellij.openapi.vfs.LocalFileSystem
import fleet.api.FileAddress
import fleet.api.JvmProject
import fleet.api.JvmSourceRoot
import fleet.api.JvmSourceSet
import fleet.api.JvmSourceSetId
import fleet.api.workspace.CodeInsightDocument
import fleet.api.workspace.CodeInsightDocumentId
import fleet.api.workspace.CodeInsightEvent
import fleet.api.workspace.CodeInsightTransaction
import fleet.api.workspace.DocumentLocation
import fleet.backend.project.FleetProjectRootsHookApiImpl
import fleet.backend.project.TestProjects
import fleet.backend.target.FleetExecApiTargetEnvironmentConfiguration
import fleet.backend.target.FleetExecApiTargetEnvironmentType
import fleet.backend.workspace.BackendWorkspace
import fleet.backend.workspace.globalFleetConnection
import fleet.protocol.run.RunAnythingProviderDescriptor
import fleet.protocol.run.RunAnythingProviderId
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskDescriptor
import fleet.protocol.run.TaskType
import fleet.util.UID
import kotlinx.coroutines.channels.Channel
import host.HostCommands
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.jetbrains.jps.model.java.JavaSourceRootType
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import javax.tools.ToolProvider

class RunTasksTest {
  @TempDir
  lateinit var tempDir: Path

  /**
   * The real path resolves symbolic links, so string comparisons with paths that the project and
   * its tasks report use the same form.
   */
  private val dir: Path by lazy { tempDir.toRealPath() }
  private val host = LocalHost()
  /**
   * The global connection is captured when the instance is built, before open replaces it, so
   * restore can put it back for whatever runs next.
   */
  private val previousConnection = globalFleetConnection
  private lateinit var ws: BackendWorkspace
  private lateinit var root: fleet.api.ProjectRoot

  @BeforeEach
  fun open() = runBlocking {
    TestProjects.application()
    // The connection is set before the workspace and root are created.
    globalFleetConnection = host.connection()
    ws = TestProjects.workspace()
    root = TestProjects.open(FleetProjectRootsHookApiImpl(ws), dir)
  }

  @AfterEach
  fun restore() {
    globalFleetConnection = previousConnection
  }

  private fun openDocument(name: String, text: String): UID {
    val address = TestProjects.address(Files.writeString(dir.resolve(name), text))
    val id = UID.random()
    val document = CodeInsightDocument(CodeInsightDocumentId(id), DocumentLocation(address), null, text, 1, null)
    ws.processBroadcast(CodeInsightTransaction(listOf(CodeInsightEvent.DocumentOpened(document)), UID.random()))
    return id
  }

  /** The module of the opened root (the project's other module holds its storage folder). */
  private fun module() = ModuleManager.getInstance(ws.projects.getValue(root.id).ijProject).modules.single { dir.toString() in it.contentRoots.map { root -> root.path } }

  /**
   * The indicator throws away every system line.
   */
  private val indicator = object : TargetProgressIndicator {
    override fun addSystemLine(message: String) = Unit
  }

  @Test
  fun `the run task of a file runs on a host through its ExecApi, in a temporary folder that shutdown deletes`() = runBlocking {
    val collector = BackendRunTaskCollector(ws)
    val script = dir.resolve("hello.sh")
    val task = collector.findRunTask(openDocument("hello.sh", "echo hello from the host\n"), 2)!!
    assertEquals(RunTask("hello.sh", TaskType("process"), mapOf("commandLine" to "sh $script", "workingDirectory" to "$dir")), task)
    // A plain text file yields no run task.
    assertNull(collector.findRunTask(openDocument("notes.txt", "fun main"), 0))

    // The target environment runs on LocalHost's host id at the root's path.
    val configuration = FleetExecApiTargetEnvironmentConfiguration(FileAddress(host.hostId, root.fileAddress.path))
    val request = FleetExecApiTargetEnvironmentType().createEnvironmentRequest(null, configuration)
    // A Temporary target path uploads into a temporary folder; the check below confirms the
    // uploaded script lies outside dir.
    val uploadRoot = TargetEnvironment.UploadRoot(dir, TargetEnvironment.TargetPath.Temporary())
    request.uploadVolumes += uploadRoot
    val environment = request.prepareEnvironment(indicator)
    val volume = environment.uploadVolumes.getValue(uploadRoot)
    volume.upload(script.fileName.toString(), indicator)
    val (exe, path) = task.meta.getValue("commandLine").split(" ")
    // The script's path relative to dir, here "hello.sh", is resolved inside the uploaded volume.
    val remoteScript = Path.of(volume.resolveTargetPath(dir.relativize(Path.of(path)).toString()))
    assertTrue(Files.isRegularFile(remoteScript) && !remoteScript.startsWith(dir))

    val process = environment.createProcess(TargetedCommandLine(TargetValue.fixed(exe), listOf(TargetValue.fixed("$remoteScript"))),
                                            EmptyProgressIndicator())
    assertEquals("hello from the host\n", process.inputStream.readAllBytes().decodeToString())
    assertEquals(0, process.waitFor())
    // Shutdown deletes the temporary upload folder, so the script's parent no longer exists.
    environment.shutdown()
    assertFalse(Files.exists(remoteScript.parent))
  }

  @Test
  fun `run configurations that the user adds to a project are signalled, found by name and listed`() = runBlocking {
    val collector = BackendRunTaskCollector(ws)
    val signals = collector.subscribeOnRunTask(root.id)
    // The first signal arrives at once, before anything has changed.
    assertEquals(Unit, signals.receive())
    val project = ws.projects.getValue(root.id).ijProject
    val script = Files.writeString(dir.resolve("deploy.sh"), "echo deployed\n")
    // The host command adds a configuration named deploy for the script; the reply names the
    // configuration, its file and the project.
    assertEquals("Added deploy (deploy.sh) to ${project.name}", HostCommands.run(listOf("runconfig", "deploy", "$script")))
    // The addition sends a second signal, awaited for at most 10 seconds.
    assertEquals(Unit, withTimeout(10_000) { signals.receive() })
    assertEquals("sh $script", collector.findRunTaskByName(root.id, "deploy")?.meta?.get("commandLine"))
    // Configurations are looked up by their name, not by their file name.
    assertNull(collector.findRunTaskByName(root.id, "deploy.sh"))
    assertEquals(listOf(TaskDescriptor("deploy", TaskType("process"))), collector.findAllProjectRunTasks(root.id).toList())
  }

  @Test
  fun `a run-anything command becomes a task`() = runBlocking {
    val service = BackendRunAnythingService(ws)
    val shell = RunAnythingProviderId("host.plain.shell")
    assertEquals(listOf(shell), service.findRunAnythingProviders(root.id).toList().map(RunAnythingProviderDescriptor::id))
    Files.writeString(Files.createDirectories(dir.resolve("tools")).resolve("go.sh"), "echo go\n")
    Files.writeString(dir.resolve("hello.sh"), "echo hello\n")
    // The commands for "sh " list every script under the root by its relative path, including the
    // one in the subfolder tools.
    assertEquals(listOf("sh hello.sh", "sh tools/go.sh"), service.getCommands(root.id, shell, "sh ", -1).toList())
    assertEquals(RunTask("sh hello.sh", TaskType("process"), mapOf("commandLine" to "sh hello.sh", "workingDirectory" to "$dir")),
                 service.getRunTask(root.id, shell, "sh hello.sh"))
  }

  @Test
  fun `a module's runtime classpath is its class folders and jars`() = runBlocking {
    val src = Files.createDirectories(dir.resolve("src/app"))
    Files.writeString(src.resolve("Main.java"), "package app; public class Main { static final long BIG = 1L << 40; static final double HALF = 0.5; }")
    Files.writeString(dir.resolve("src/Tool.java"), "public class Tool {}")
    val compiler = ToolProvider.getSystemJavaCompiler()
    assertEquals(0, compiler.run(null, null, null, "-d", "${dir.resolve("out/main")}", "${src.resolve("Main.java")}"))
    assertEquals(0, compiler.run(null, null, null, "-d", "${dir.resolve("out/tool")}", "${dir.resolve("src/Tool.java")}"))
    Files.createFile(Files.createDirectories(dir.resolve("lib")).resolve("util.jar"))
    val messages = Channel<String>(Channel.UNLIMITED)
    // The module is looked up by name. The messages channel is closed once the classpath has been
    // collected.
    val classpath = BackendJvmProjectModelService(ws).getSourceSetRuntimeClasspath(root.id, JvmSourceSetId(module().name), false, messages).toList()
    // Each output folder from a separate compilation counts, and so does the jar, even though it
    // is an empty file.
    assertEquals(listOf("out/main", "out/tool", "lib/util.jar").map { TestProjects.address(dir.resolve(it)) }, classpath)
    assertTrue(messages.isClosedForReceive)
  }

  @Test
  fun `the JVM project model of a project`() = runBlocking {
    val project = ws.projects.getValue(root.id).ijProject
    val src = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(Files.createDirectories(dir.resolve("src")))!!
    val module = module()
    // Adding src as a source folder puts a source root of type SOURCE, keyed by the module's name,
    // into the model.
    module.sourceFolders.add(SourceFolder(src, JavaSourceRootType.SOURCE))
    val sourceSet = JvmSourceSet(JvmSourceSetId(module.name), listOf(JvmSourceRoot(JvmSourceRoot.Type.SOURCE, TestProjects.address(dir.resolve("src")))))
    val model = BackendJvmProjectModelService(ws).getAvailableProjects().single()
    // Because sourceSets is compared with itself, this checks only the root id and the project
    // name.
    assertEquals(JvmProject(root.id, project.name, model.sourceSets), model)
    assertTrue(sourceSet in model.sourceSets)
  }
}
