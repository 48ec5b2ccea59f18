/*
 * Drives XDebugBackendService against real JVMs using JDI. Each test opens files as workspace
 * documents, compiles Hello.java with javac and registers breakpoints by document id and
 * zero-based line. It then starts or attaches a session and exchanges commands and states with it
 * over channels. Stack, frame, variable and evaluation queries are keyed by session id and
 * suspension id, and only the current suspension answers them. The tests cover stepping, paging of
 * long arrays, watch evaluation, stale and ended sessions, attaching by pid, breakpoint
 * bookkeeping and refused sessions.
 */
package fleet.backend.debug

import fleet.backend.project.TestProjects
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.vfs.LocalFileSystem
import fleet.api.FileAddress
import fleet.api.FileDescriptor
import fleet.api.ProjectRootId
import fleet.api.RpcResult
import fleet.api.codeinsight.DebugProtocolIcons
import fleet.api.workspace.CodeInsightDocument
import fleet.api.workspace.CodeInsightDocumentId
import fleet.api.workspace.CodeInsightEvent
import fleet.api.workspace.CodeInsightTransaction
import fleet.api.workspace.DocumentLocation
import fleet.backend.fs.fileAddress
import fleet.protocol.debug.DebugBreakpoint
import fleet.protocol.debug.DebugBreakpointId
import fleet.protocol.debug.DebugExpressionId
import fleet.protocol.debug.DebugQueryFailure
import fleet.protocol.debug.DebugSessionCommand
import fleet.protocol.debug.DebugSessionId
import fleet.protocol.debug.DebugSessionState
import fleet.protocol.debug.DebugSuspensionId
import fleet.protocol.debug.DebugVariableAction
import fleet.protocol.debug.DebuggerId
import fleet.protocol.debug.ProtocolBreakpointType
import fleet.protocol.debug.defaultProtocolBreakpointType
import fleet.util.UID
import host.jdi.JdiDebuggerSupport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.produceIn
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import javax.tools.ToolProvider

class XDebugBackendServiceTest {
  companion object {
    @JvmStatic
    @BeforeAll
    fun application() {
      TestProjects.application()
    }

    /**
     * By zero-based line, count is at 2, numbers at 3, greeting at 4, many at 5 and println at 6.
     * The many array has 150 elements so that its children come back in more than one chunk.
     */
    const val HELLO = """public class Hello {
  public static void main(String[] args) {
    int count = 42;
    int[] numbers = {1, 2};
    String greeting = "hi";
    long[] many = new long[150];
    System.out.println(greeting + count + numbers.length + many.length);
  }
}
"""
  }

  @TempDir
  lateinit var dir: Path

  /**
   * Each instance gets its own workspace and service. rootId is the one project root that open
   * creates and that sessions start in.
   */
  private val ws = TestProjects.workspace()
  private val service = XDebugBackendService(ws)
  private val rootId = ProjectRootId(UID.random())

  /** A project whose module holds the folder `src`; the files are opened in the workspace, their ids returned. */
  private fun open(vararg files: Pair<String, String>): List<Pair<UID, FileAddress>> {
    val src = Files.createDirectories(dir.resolve("src"))
    files.forEach { (name, text) -> Files.writeString(src.resolve(name), text) }
    // The refresh makes the virtual file system see the folder that was just written, and !! fails
    // at once if it still cannot be found.
    val srcFile = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(src)!!
    ws.openProject(rootId) { ModuleManager.getInstance(it).newModule("app", srcFile) }
    // Each file becomes an open document at version 1. Its random id is what breakpoints and watch
    // expressions refer to.
    return files.map { (name, text) ->
      val address = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(src.resolve(name))!!.fileAddress()!!
      val id = UID.random()
      val document = CodeInsightDocument(CodeInsightDocumentId(id), DocumentLocation(address), null, text, 1, null)
      ws.processBroadcast(CodeInsightTransaction(listOf(CodeInsightEvent.DocumentOpened(document)), UID.random()))
      id to address
    }
  }

  /** `src/Hello.java` compiled with its variables into the folder `classes`. */
  private fun compileHello(): Path {
    val classes = Files.createDirectories(dir.resolve("classes"))
    // -g keeps local variable names in the class files, which the frame's variable list depends
    // on; javac returns 0 on success.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-g", "-d", classes.toString(), dir.resolve("src/Hello.java").toString()))
    return classes
  }

  private fun breakpoint(documentId: UID, line: Int) = DebugBreakpoint(DebugBreakpointId(UID.random()), defaultProtocolBreakpointType, documentId, line)

  /** A session started on `Hello` in [classes] and connected to: its id, its commands and its states. */
  private suspend fun CoroutineScope.session(classes: Path): Triple<DebugSessionId, Channel<DebugSessionCommand>, ReceiveChannel<DebugSessionState>> {
    val sessionId = DebugSessionId(UID.random())
    val parameters = JsonObject(mapOf("mainClass" to JsonPrimitive("Hello"), "classPath" to JsonPrimitive(classes.toString()),
                                      "sourcePath" to JsonPrimitive(dir.resolve("src").toString())))
    // Only a started session can be connected to. produceIn buffers its states in a channel owned
    // by the caller's scope, and the command flow built by consumeAsFlow can be collected only
    // once.
    assertTrue(service.startSession(JdiDebuggerSupport.DEBUGGER_ID, sessionId, rootId, parameters).isSuccess())
    val commands = Channel<DebugSessionCommand>(Channel.UNLIMITED)
    return Triple(sessionId, commands, service.connectToSession(sessionId, commands.consumeAsFlow()).getOrThrow().flow.produceIn(this))
  }

  /**
   * Waits at most 60 seconds for the next state; the cast throws if that state is not a
   * suspension.
   */
  private suspend fun ReceiveChannel<DebugSessionState>.suspended(): DebugSuspensionId =
    (withTimeout(60_000) { receive() } as DebugSessionState.Suspended).suspensionId

  /** Resumed, the program runs to its end, which ends the states. */
  private suspend fun resumeToEnd(commands: Channel<DebugSessionCommand>, states: ReceiveChannel<DebugSessionState>) {
    // After Resume the states go to Running, and when the program ends the state channel closes;
    // receiveCatching reports the close instead of throwing.
    commands.send(DebugSessionCommand.Resume)
    assertEquals(DebugSessionState.Running, withTimeout(60_000) { states.receive() })
    assertTrue(withTimeout(60_000) { states.receiveCatching() }.isClosed)
  }

  @Test
  fun `a session on a Java program stops at a breakpoint, shows the frame's variables and evaluates a variable's name`() = runBlocking {
    // The texts of watch.txt and missing.txt, "count" and "missing", serve as the expressions
    // evaluated below.
    val (hello, watch, missing) = open("Hello.java" to HELLO, "watch.txt" to "count", "missing.txt" to "missing")
    val classes = compileHello()
    assertTrue(service.addBreakpoint(breakpoint(hello.first, 5)))
    assertTrue(service.addBreakpoint(breakpoint(hello.first, 6)))

    val (sessionId, commands, states) = session(classes)
    states.suspended()
    // a step onto a line that holds a breakpoint stops there once
    commands.send(DebugSessionCommand.StepOver)
    assertEquals(DebugSessionState.Running, withTimeout(60_000) { states.receive() })
    val suspensionId = states.suspended()

    val stack = service.listStacks(sessionId, suspensionId).getOrThrow().first()
    assertEquals("main", stack.presentation.title)
    val frame = service.listStackFrames(sessionId, suspensionId, stack.id).getOrThrow().first()
    assertEquals(FileDescriptor.Address(hello.second), frame.position?.file)
    assertEquals(HELLO.lines().take(6).sumOf { it.length + 1 }.toLong(), frame.position?.offset)
    val variables = service.listFrameVariables(sessionId, suspensionId, frame.id).getOrThrow()
    // The variables appear in declaration order, args included, so index 2 is numbers and index 4
    // is many.
    assertEquals(listOf("args", "count", "numbers", "greeting", "many"), variables.map { it.presentation.name })
    val values = variables.associate { it.presentation.name to it.presentation.value }
    assertEquals("42" to "\"hi\"", values["count"] to values["greeting"])
    val numbers = service.listVariableChildren(sessionId, suspensionId, variables[2].id).getOrThrow()
    assertEquals(listOf("[0]" to "1", "[1]" to "2"), numbers.map { it.presentation.name to it.presentation.value })
    // a long array comes in chunks: the entry after a chunk fetches the next one, once
    val many = service.listVariableChildren(sessionId, suspensionId, variables[4].id).getOrThrow()
    val fetchMore = many.last().action as DebugVariableAction.FetchMore
    // The first chunk holds 100 elements plus the FetchMore entry, so 101 entries come back and
    // 100 elements are counted as loaded.
    assertEquals(101 to 100, many.size to fetchMore.loadedElementsCount)
    val rest = service.listVariableChildren(sessionId, suspensionId, variables[4].id, fetchMore).getOrThrow()
    // The second fetch returns the remaining 50 elements, indices 100 to 149, and no further
    // FetchMore, since all 150 are then loaded.
    assertEquals((100 until 150).map { "[$it]" to it }, rest.map { it.presentation.name to it.idx })
    assertTrue(service.listVariableChildren(sessionId, suspensionId, variables[4].id, fetchMore) is RpcResult.Failure)

    val expression = DebugExpressionId(UID.random())
    // A watch expression is keyed by a document id, and that document's text is what gets
    // evaluated.
    service.createOrUpdateExpression(expression, watch.first, JdiDebuggerSupport.DEBUGGER_ID)
    val evaluated = service.evaluate(sessionId, suspensionId, frame.id, expression).getOrThrow()
    assertEquals("count" to "42", evaluated.presentation.name to evaluated.presentation.value)
    assertEquals(DebugProtocolIcons.watch, evaluated.presentation.icon)
    // a name that the frame doesn't know is the evaluator's error
    val unknown = DebugExpressionId(UID.random())
    service.createOrUpdateExpression(unknown, missing.first, JdiDebuggerSupport.DEBUGGER_ID)
    assertTrue((service.evaluate(sessionId, suspensionId, frame.id, unknown) as RpcResult.Failure).error is DebugQueryFailure.Failure)
    // only the current suspension answers
    val stale = service.listStacks(sessionId, DebugSuspensionId(UID.random())) as RpcResult.Failure
    assertTrue(stale.error is DebugQueryFailure.SuspensionInvalidated)

    // the session ended with the program: it answers no more
    resumeToEnd(commands, states)
    // Once the program has ended, even the suspension id that used to be valid gets SessionClosed.
    assertTrue((service.listStacks(sessionId, suspensionId) as RpcResult.Failure).error is DebugQueryFailure.SessionClosed)
  }

  @Test
  fun `in a later session, breakpoints added or removed while it runs take effect`() = runBlocking {
    val (hello) = open("Hello.java" to HELLO)
    val classes = compileHello()
    val onCount = breakpoint(hello.first, 2)
    assertTrue(service.addBreakpoint(onCount))
    session(classes).let { (_, commands, states) ->
      states.suspended()
      resumeToEnd(commands, states)
    }

    val onPrint = breakpoint(hello.first, 6)
    assertTrue(service.addBreakpoint(onPrint))
    val (sessionId, commands, states) = session(classes)
    states.suspended()
    // stopped on its first line, the session gets a breakpoint on the third and loses the one on the last
    assertTrue(service.addBreakpoint(breakpoint(hello.first, 4)))
    service.removeBreakpoint(onPrint.id)
    commands.send(DebugSessionCommand.Resume)
    assertEquals(DebugSessionState.Running, withTimeout(60_000) { states.receive() })
    val suspensionId = states.suspended()
    val stack = service.listStacks(sessionId, suspensionId).getOrThrow().first()
    assertEquals("main:5, Hello", service.listStackFrames(sessionId, suspensionId, stack.id).getOrThrow().first().presentation.title)
    resumeToEnd(commands, states)
  }

  @Test
  fun `a JVM started with the debug agent is listed and attached to by its pid`() = runBlocking {
    val (hello) = open("Hello.java" to HELLO)
    val classes = compileHello()
    assertTrue(service.addBreakpoint(breakpoint(hello.first, 6)))
    // Port 0 makes the system pick a free port, which is released again so the debug agent can
    // listen on it.
    val port = ServerSocket(0).use { it.localPort }
    val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
    val process = ProcessBuilder(java, "-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=127.0.0.1:$port", "-cp", "$classes", "Hello").start()
    try {
      // The agent prints this line once it is listening, so reading it waits until the JVM can be
      // listed and attached to.
      assertTrue(process.inputStream.bufferedReader().readLine().startsWith("Listening for transport dt_socket"))
      // single fails unless exactly one listed process has this JVM's pid.
      val listed = service.collectProcessesToAttach(JdiDebuggerSupport.DEBUGGER_ID).getOrThrow().single { it.pid.toLong() == process.pid() }
      assertEquals("Hello", listed.name)
      val sessionId = DebugSessionId(UID.random())
      assertTrue(service.startSession(JdiDebuggerSupport.DEBUGGER_ID, sessionId, rootId, JsonObject(mapOf("pid" to JsonPrimitive(listed.pid)))).isSuccess())
      val commands = Channel<DebugSessionCommand>(Channel.UNLIMITED)
      val states = service.connectToSession(sessionId, commands.consumeAsFlow()).getOrThrow().flow.produceIn(this)
      val suspensionId = states.suspended()
      val stack = service.listStacks(sessionId, suspensionId).getOrThrow().first()
      assertEquals("main:7, Hello", service.listStackFrames(sessionId, suspensionId, stack.id).getOrThrow().first().presentation.title)
    }
    finally {
      // Destroying the process in finally keeps the JVM from outliving the test when an assertion
      // fails.
      process.destroy()
    }
  }

  @Test
  fun `breakpoints stand only where a debugger can stop, follow their updates and are listed until removed`() = runBlocking {
    val (hello, text) = open("Hello.java" to HELLO, "notes.txt" to "a\nb\n")
    // lastIndex is the empty line after the final newline, where no code runs, so the breakpoint
    // is refused, as it is in a plain text file.
    val onBlankLine = breakpoint(hello.first, HELLO.lines().lastIndex)
    assertFalse(service.addBreakpoint(onBlankLine))
    assertFalse(service.addBreakpoint(breakpoint(text.first, 0)))
    val onCode = breakpoint(hello.first, 2)
    assertTrue(service.addBreakpoint(onCode))
    val javaLine = ProtocolBreakpointType("java-line")
    // Breakpoints are listed with the default type replaced by "java-line".
    assertEquals(listOf(onCode.copy(type = javaLine)), service.loadBreakpoints().getOrThrow())
    // moved to another line, then changed in place
    service.updateBreakpoint(onCode.copy(line = 3))
    val disabled = onCode.copy(line = 3, enabled = false, condition = "count")
    service.updateBreakpoint(disabled)
    assertEquals(listOf(disabled.copy(type = javaLine)), service.loadBreakpoints().getOrThrow())
    // After removal the list is empty, which shows the updates changed the existing entry rather
    // than adding new ones.
    service.removeBreakpoint(onCode.id)
    assertEquals(emptyList<DebugBreakpoint>(), service.loadBreakpoints().getOrThrow())
  }

  @Test
  fun `a session needs a supported debugger and an open project`() = runBlocking {
    val unsupported = service.startSession(DebuggerId("none"), DebugSessionId(UID.random()), rootId, JsonObject(emptyMap())) as RpcResult.Failure
    assertTrue(unsupported.error is DebugQueryFailure.Failure)
    // No project is opened in this test, so even the supported debugger is refused for rootId.
    val noProject = service.startSession(JdiDebuggerSupport.DEBUGGER_ID, DebugSessionId(UID.random()), rootId, JsonObject(emptyMap())) as RpcResult.Failure
    assertTrue(noProject.error is DebugQueryFailure.Failure)
  }
}
