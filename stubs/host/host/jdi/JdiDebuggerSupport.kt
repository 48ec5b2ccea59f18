// Stands in for the debugger that a JVM language plugin hands in (the host's part): it debugs a Java program through the
// JDK's own debugger interface (JDI, module jdk.jdi). `connect` launches `java` with the debug agent on the main class of
// the parameters {"mainClass", "classPath", "sourcePath"}; line breakpoints of .java files become JDI breakpoint requests
// (by source file name and line); a stop shows the threads, their frames, the frames' variables and the values' fields,
// and an expression that names a variable, a field or `this` evaluates to its value. The local JVMs started with the
// debug agent as a server (`-agentlib:jdwp=...server=y...address=...`) are the processes to attach to; with {"pid"} in the
// parameters `connect` attaches to one of them at the agent's address instead.
package host.jdi

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.ColoredTextContainer
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugProcessStarter
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.breakpoints.XLineBreakpointType
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.frame.XValueNode
import com.intellij.xdebugger.frame.XValuePlace
import com.intellij.xdebugger.impl.XSourcePositionImpl
import com.sun.jdi.AbsentInformationException
import com.sun.jdi.ArrayReference
import com.sun.jdi.Bootstrap
import com.sun.jdi.Location
import com.sun.jdi.ObjectReference
import com.sun.jdi.StringReference
import com.sun.jdi.ThreadReference
import com.sun.jdi.VMDisconnectedException
import com.sun.jdi.Value
import com.sun.jdi.VirtualMachine
import com.sun.jdi.event.BreakpointEvent
import com.sun.jdi.event.ClassPrepareEvent
import com.sun.jdi.event.StepEvent
import com.sun.jdi.event.VMDeathEvent
import com.sun.jdi.event.VMDisconnectEvent
import com.sun.jdi.request.EventRequest
import com.sun.jdi.request.StepRequest
import fleet.api.RpcResult
import fleet.backend.debugger.FleetDebuggerSupport
import fleet.protocol.debug.DebugQueryFailure
import fleet.protocol.debug.DebuggerId
import fleet.protocol.debug.ProcessAttachInfo
import host.plain.PlainTokensFileType
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class JdiDebuggerSupport : FleetDebuggerSupport {
  override val debuggerId: DebuggerId = DEBUGGER_ID

  override fun connect(project: Project, parameters: JsonElement,
                       connectionResult: CompletableDeferred<RpcResult<Unit, DebugQueryFailure>>): RpcResult<XDebugSession, DebugQueryFailure> {
    val options = parameters as? JsonObject
    val pid = options?.get("pid")?.jsonPrimitive?.content
    val mainClass = options?.get("mainClass")?.jsonPrimitive?.content
    if (pid == null && mainClass == null) return RpcResult.failure(DebugQueryFailure.Failure("The parameters name no mainClass or pid"))
    val vm = try {
      if (pid != null) attach(pid) else {
        val connector = Bootstrap.virtualMachineManager().defaultConnector()
        val arguments = connector.defaultArguments()
        arguments.getValue("main").setValue(mainClass)
        options["classPath"]?.jsonPrimitive?.content?.let { arguments.getValue("options").setValue("-cp $it") }
        connector.launch(arguments)
      }
    }
    catch (e: Exception) {
      return RpcResult.failure(DebugQueryFailure.ConnectionFailed(e.message ?: e.toString()))
    }
    // The program's own output goes to the host's (an attached program keeps its own).
    vm.process()?.let { process ->
      thread(isDaemon = true) { process.inputStream.transferTo(System.out) }
      thread(isDaemon = true) { process.errorStream.transferTo(System.err) }
    }
    val sourcePath = options["sourcePath"]?.jsonPrimitive?.content
    val session = XDebuggerManager.getInstance(project).startSession(mainClass ?: "pid $pid", object : XDebugProcessStarter() {
      override fun start(session: XDebugSession): XDebugProcess = JdiDebugProcess(session, vm, sourcePath)
    })
    connectionResult.complete(RpcResult.success(Unit))
    return RpcResult.success(session)
  }

  override fun getBreakpointType(project: Project, file: VirtualFile) = JavaLineBreakpointType.takeIf { file.extension == "java" }

  override fun getDebuggerEditorsProvider(): XDebuggerEditorsProvider = JavaEditorsProvider

  /** The local JVMs whose debug agent listens for a debugger; each is named by its main class or jar. */
  override fun collectProcessesToAttach(project: Project): List<ProcessAttachInfo> =
    ProcessHandle.allProcesses().toList().mapNotNull { process ->
      val commandLine = process.info().commandLine().orElse(null)?.takeIf { jdwpAddress(it) != null } ?: return@mapNotNull null
      val arguments = process.info().arguments().orElse(emptyArray())
      var i = 0
      while (i < arguments.size && arguments[i].startsWith("-")) i += if (arguments[i] in CLASS_PATH_OPTIONS) 2 else 1
      ProcessAttachInfo(process.pid().toInt(), arguments.getOrNull(i) ?: process.info().command().orElse("java").substringAfterLast('/'), commandLine)
    }

  /** Attaches through JDI's socket connector to the address of the process's debug agent (`*` or no host: this machine). */
  private fun attach(pid: String): VirtualMachine {
    val commandLine = ProcessHandle.of(pid.toLong()).flatMap { it.info().commandLine() }.orElse(null)
    val address = commandLine?.let(::jdwpAddress) ?: throw IllegalArgumentException("Process $pid has no debug agent that listens")
    val connector = Bootstrap.virtualMachineManager().attachingConnectors().first { it.name() == "com.sun.jdi.SocketAttach" }
    val arguments = connector.defaultArguments()
    arguments.getValue("hostname").setValue(address.substringBeforeLast(':', "").takeUnless { it.isEmpty() || it == "*" } ?: "127.0.0.1")
    arguments.getValue("port").setValue(address.substringAfterLast(':'))
    return connector.attach(arguments)
  }

  /** The address of a debug agent that listens (`server=y`), from a command line's `-agentlib:jdwp=` options. */
  private fun jdwpAddress(commandLine: String): String? {
    val options = Regex("-agentlib:jdwp=(\\S+)").find(commandLine)?.groupValues?.get(1)?.split(',') ?: return null
    return options.takeIf { "server=y" in it }?.firstOrNull { it.startsWith("address=") }?.removePrefix("address=")
  }

  companion object {
    val DEBUGGER_ID = DebuggerId("jvm")
    private val CLASS_PATH_OPTIONS = setOf("-cp", "-classpath", "--class-path", "-p", "--module-path")
  }
}

/** A breakpoint may stand on a line of a .java file that holds text. */
object JavaLineBreakpointType : XLineBreakpointType<XBreakpointProperties<*>>("java-line", "Java Line Breakpoints") {
  override fun canPutAt(file: VirtualFile, line: Int, project: Project): Boolean {
    val document = FileDocumentManager.getInstance().getDocument(file) ?: return false
    if (file.extension != "java" || line !in 0 until document.lineCount) return false
    val end = if (line + 1 < document.lineCount) document.getLineStartOffset(line + 1) else document.textLength
    return document.text.substring(document.getLineStartOffset(line), end).isNotBlank()
  }

  override fun createBreakpointProperties(file: VirtualFile, line: Int): XBreakpointProperties<*>? = null
}

object JavaEditorsProvider : XDebuggerEditorsProvider() {
  override fun getFileType() = PlainTokensFileType.INSTANCE
}

private typealias JavaLineBreakpoint = XLineBreakpoint<XBreakpointProperties<*>>

class JdiDebugProcess(session: XDebugSession, private val vm: VirtualMachine, private val sourcePath: String?) : XDebugProcess(session) {
  /** The JDI requests of each registered breakpoint: the class-prepare request for its file, then its breakpoint requests. */
  private val requests = ConcurrentHashMap<JavaLineBreakpoint, MutableList<EventRequest>>()

  private val handler = object : XBreakpointHandler<JavaLineBreakpoint>(JavaLineBreakpointType::class.java) {
    override fun registerBreakpoint(breakpoint: JavaLineBreakpoint) = vmCall {
      val prepare = vm.eventRequestManager().createClassPrepareRequest()
      prepare.addSourceNameFilter(breakpoint.fileName)
      prepare.enable()
      requests[breakpoint] = mutableListOf(prepare)
      vm.allClasses().filter { it.isPrepared && sourceName { it.sourceName() } == breakpoint.fileName }.forEach { addRequests(breakpoint, it) }
    }

    override fun unregisterBreakpoint(breakpoint: JavaLineBreakpoint, temporary: Boolean) = vmCall {
      requests.remove(breakpoint)?.let { vm.eventRequestManager().deleteEventRequests(it) }
    }
  }

  private val JavaLineBreakpoint.fileName get() = fileUrl.substringAfterLast('/')

  private fun sourceName(name: () -> String): String? = try {
    name()
  }
  catch (e: AbsentInformationException) {
    null
  }

  private fun addRequests(breakpoint: JavaLineBreakpoint, type: com.sun.jdi.ReferenceType) {
    val locations = try {
      type.locationsOfLine(breakpoint.line + 1)
    }
    catch (e: AbsentInformationException) {
      emptyList()
    }
    for (location in locations) {
      val request = vm.eventRequestManager().createBreakpointRequest(location)
      request.putProperty(BREAKPOINT, breakpoint)
      request.enable()
      requests[breakpoint]?.add(request)
    }
  }

  private fun vmCall(action: () -> Unit) {
    try {
      action()
    }
    catch (e: VMDisconnectedException) {
      session.sessionStopped()
    }
  }

  override fun getEditorsProvider(): XDebuggerEditorsProvider = JavaEditorsProvider

  override fun getBreakpointHandlers(): Array<XBreakpointHandler<*>> = arrayOf(handler)

  /** The program was launched suspended: the events start once the breakpoints are set, and the start event resumes it. */
  override fun sessionInitialized() {
    thread(name = "JDI events of ${session.sessionName}", isDaemon = true) { handleEvents() }
  }

  private fun handleEvents() = vmCall {
    while (true) {
      val events = vm.eventQueue().remove()
      var resume = true
      var stepped: StepEvent? = null
      for (event in events) {
        when (event) {
          is ClassPrepareEvent -> requests.filterValues { event.request() in it }.keys.forEach { addRequests(it, event.referenceType()) }
          is BreakpointEvent -> {
            val breakpoint = event.request().getProperty(BREAKPOINT) as JavaLineBreakpoint
            if (session.breakpointReached(breakpoint, null, JdiSuspendContext(event.thread()))) resume = false
          }
          is StepEvent -> {
            vm.eventRequestManager().deleteEventRequest(event.request())
            stepped = event
          }
          is VMDeathEvent, is VMDisconnectEvent -> {
            session.sessionStopped()
            return@vmCall
          }
        }
      }
      // A step that ends where a breakpoint of the same event set stopped the program ends with that suspension.
      if (resume && stepped != null) {
        session.positionReached(JdiSuspendContext(stepped.thread()))
        resume = false
      }
      if (resume) events.resume()
    }
  }

  override fun resume(context: XSuspendContext?) = vmCall { vm.resume() }

  override fun startPausing() = vmCall {
    vm.suspend()
    val thread = vm.allThreads().firstOrNull { it.name() == "main" } ?: vm.allThreads().first()
    session.positionReached(JdiSuspendContext(thread))
  }

  private fun step(context: XSuspendContext?, depth: Int) = vmCall {
    val thread = (context as JdiSuspendContext).thread
    val manager = vm.eventRequestManager()
    manager.deleteEventRequests(manager.stepRequests().filter { it.thread() == thread })
    manager.createStepRequest(thread, StepRequest.STEP_LINE, depth).apply {
      addClassExclusionFilter("java.*")
      addClassExclusionFilter("jdk.*")
      addClassExclusionFilter("sun.*")
      addCountFilter(1)
      enable()
    }
    vm.resume()
  }

  override fun startStepOver(context: XSuspendContext?) = step(context, StepRequest.STEP_OVER)

  override fun startStepInto(context: XSuspendContext?) = step(context, StepRequest.STEP_INTO)

  override fun startStepOut(context: XSuspendContext?) = step(context, StepRequest.STEP_OUT)

  override fun stop() = vmCall { vm.exit(0) }

  /** The file of a location: under the source path, else the file of a breakpoint with the same name. */
  fun sourceFile(location: Location): VirtualFile? {
    val path = sourceName { location.sourcePath() } ?: return null
    sourcePath?.let { LocalFileSystem.getInstance().refreshAndFindFileByNioFile(Paths.get(it, path))?.let { file -> return file } }
    val name = path.substringAfterLast('/')
    return requests.keys.firstOrNull { it.fileName == name }?.sourcePosition?.file
  }

  /** Where the program stopped: the stopped thread first, then the other threads. */
  inner class JdiSuspendContext(val thread: ThreadReference) : XSuspendContext() {
    override val activeExecutionStack: XExecutionStack = JdiExecutionStack(thread)

    override val executionStacks: Array<XExecutionStack>
      get() = arrayOf(activeExecutionStack) + vm.allThreads().filter { it != thread }.map { JdiExecutionStack(it) }
  }

  inner class JdiExecutionStack(private val thread: ThreadReference) : XExecutionStack(thread.name()) {
    override val topFrame: XStackFrame? get() = if (thread.frameCount() > 0) JdiStackFrame(thread, 0) else null

    override fun computeStackFrames(firstFrameIndex: Int, container: XStackFrameContainer) = try {
      container.addStackFrames((firstFrameIndex until thread.frameCount()).map { JdiStackFrame(thread, it) }, true)
    }
    catch (e: Exception) {
      container.errorOccurred(e.message ?: e.toString())
    }
  }

  /** A frame by its index in its thread; the JDI frame is read anew on each call, as JDI drops frames on resume. */
  inner class JdiStackFrame(private val thread: ThreadReference, private val index: Int) : XStackFrame() {
    private val location = thread.frame(index).location()

    override val sourcePosition: XSourcePosition? get() = sourceFile(location)?.let { XSourcePositionImpl.create(it, location.lineNumber() - 1) }

    override val evaluator: XDebuggerEvaluator = object : XDebuggerEvaluator() {
      override fun evaluate(expression: String, callback: XEvaluationCallback, expressionPosition: XSourcePosition?) {
        val frame = thread.frame(index)
        val name = expression.trim()
        val variable = try {
          frame.visibleVariableByName(name)
        }
        catch (e: AbsentInformationException) {
          null
        }
        val thisObject = frame.thisObject()
        val field = (thisObject?.referenceType() ?: location.declaringType()).fieldByName(name)
        when {
          variable != null -> callback.evaluated(JdiValue(frame.getValue(variable)))
          name == "this" && thisObject != null -> callback.evaluated(JdiValue(thisObject))
          field != null && thisObject != null && !field.isStatic -> callback.evaluated(JdiValue(thisObject.getValue(field)))
          field != null && field.isStatic -> callback.evaluated(JdiValue(field.declaringType().getValue(field)))
          else -> callback.errorOccurred("Cannot find local variable '$name'")
        }
      }
    }

    override fun customizePresentation(component: ColoredTextContainer) {
      component.append("${location.method().name()}:${location.lineNumber()}, ${location.declaringType().name()}")
    }

    override fun computeChildren(node: XCompositeNode) {
      val frame = thread.frame(index)
      val children = XValueChildrenList()
      frame.thisObject()?.let { children.add("this", JdiValue(it)) }
      try {
        frame.visibleVariables().forEach { children.add(it.name(), JdiValue(frame.getValue(it))) }
      }
      catch (e: AbsentInformationException) {
        return node.setErrorMessage("The class has no information on local variables (compile it with -g)")
      }
      node.addChildren(children, true)
    }
  }

  /**
   * A value: text for a primitive, a string or null, and an object with its fields or an array with its elements as
   * children, [ARRAY_CHUNK] elements at a time.
   */
  class JdiValue(private val value: Value?) : XValue() {
    override fun computePresentation(node: XValueNode, place: XValuePlace) {
      val text = when (value) {
        null -> "null"
        is StringReference -> "\"${value.value()}\""
        is ArrayReference -> "${value.type().name().replace("[]", "")}[${value.length()}]"
        is ObjectReference -> "{${value.referenceType().name()}@${value.uniqueID()}}"
        else -> value.toString()
      }
      val hasChildren = value is ArrayReference && value.length() > 0 ||
                        value is ObjectReference && value !is StringReference && value !is ArrayReference && value.referenceType().allFields().isNotEmpty()
      node.setPresentation(null, value?.type()?.name(), text, hasChildren)
    }

    override fun computeChildren(node: XCompositeNode) {
      val children = XValueChildrenList()
      when (value) {
        is ArrayReference -> return addElements(value, node, 0)
        is StringReference -> {}
        is ObjectReference -> value.referenceType().allFields().filter { !it.isStatic }.forEach { children.add(it.name(), JdiValue(value.getValue(it))) }
        else -> {}
      }
      node.addChildren(children, true)
    }

    private fun addElements(array: ArrayReference, node: XCompositeNode, from: Int) {
      val to = minOf(from + ARRAY_CHUNK, array.length())
      val children = XValueChildrenList()
      array.getValues(from, to - from).forEachIndexed { i, element -> children.add("[${from + i}]", JdiValue(element)) }
      node.addChildren(children, to == array.length())
      if (to < array.length()) node.tooManyChildren(array.length() - to) { addElements(array, node, to) }
    }
  }

  private companion object {
    const val BREAKPOINT = "breakpoint"
    const val ARRAY_CHUNK = 100
  }
}
