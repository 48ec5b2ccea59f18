/*
 * Serves the debug protocol for a workspace by mapping ids handed to the client onto IntelliJ
 * debugger objects. Breakpoints live in a concurrent map from client id to project and platform
 * breakpoint, so later updates and removals can find them, and loading existing breakpoints reuses
 * or mints ids. Starting a session connects through the matching debugger-support extension,
 * attaches a listener that feeds a conflated state channel, registers the session with the session
 * manager and pumps its commands. Stack, frame, variable and evaluation queries go through
 * withSuspension, which rejects a suspension id that is not the session's current one. Each answer
 * registers fresh ids in the suspension's maps so that later queries can resolve them, and a node
 * with children still pending is parked in continuations under a random id that the client sends
 * back.
 */
package fleet.backend.debug

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.breakpoints.XLineBreakpointType
import com.intellij.xdebugger.impl.breakpoints.XExpressionImpl
import fleet.api.ProjectRootId
import fleet.api.RpcResult
import fleet.backend.debugger.FLEET_DEBUGGER_SUPPORT_EP
import fleet.backend.readAction
import fleet.backend.ui.toProtocolIcon
import fleet.backend.workspace.BackendWorkspace
import fleet.backend.workspace.globalFleetConnection
import fleet.backend.workspace.launch
import fleet.protocol.debug.DebugBackendApi
import fleet.protocol.debug.DebugBreakpoint
import fleet.protocol.debug.DebugBreakpointId
import fleet.protocol.debug.DebugExpressionId
import fleet.protocol.debug.DebugQueryFailure
import fleet.protocol.debug.DebugSessionCommand
import fleet.protocol.debug.DebugSessionId
import fleet.protocol.debug.DebugSessionState
import fleet.protocol.debug.DebugStack
import fleet.protocol.debug.DebugStackFrame
import fleet.protocol.debug.DebugStackFrameId
import fleet.protocol.debug.DebugStackId
import fleet.protocol.debug.DebugStackPresentation
import fleet.protocol.debug.DebugSuspensionId
import fleet.protocol.debug.DebugVariable
import fleet.protocol.debug.DebugVariableAction
import fleet.protocol.debug.DebugVariableId
import fleet.protocol.debug.DebugVariablePresentation
import fleet.protocol.debug.DebuggerId
import fleet.protocol.debug.FlowWrapper
import fleet.protocol.debug.ProcessAttachInfo
import fleet.protocol.debug.ProtocolBreakpointType
import fleet.util.UID
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ConflatedBroadcastChannel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.flowOf

/**
 * Package-wide shortcut to the service's logger, read through the companion on each access.
 */
internal val log: KLogger get() = XDebugBackendService.logger

/**
 * The debugger of the workspace: breakpoints in its documents, sessions that the registered
 * debugger supports start in its projects, and what a suspended session shows, by the ids that
 * the client gets.
 */
class XDebugBackendService(private val ws: BackendWorkspace) : DebugBackendApi {
  companion object {
    val logger: KLogger = KLoggers.logger(XDebugBackendService::class)
  }

  /** The nodes that can add more children, with what adds them: by suspension, then by the id handed to the client. */
  internal val continuations: MutableMap<DebugSuspensionId, MutableMap<UID, Pair<ChildrenNode, Runnable>>> = ConcurrentHashMap()

  /**
   * Client breakpoint id to the project and platform line breakpoint it stands for. addBreakpoint
   * and loadBreakpoints fill it, updateBreakpoint reads it, and removeBreakpoint empties it.
   */
  private val breakpoints = ConcurrentHashMap<DebugBreakpointId, Pair<Project, XLineBreakpoint<*>>>()

  /**
   * Builds a new FleetDebugManagerLookup on every call instead of caching one.
   */
  fun sessionManager(): FleetDebugManager = FleetDebugManagerLookup()

  /**
   * The first registered debugger-support extension whose debuggerId matches, or null when none
   * does; startSession and collectProcessesToAttach turn that null into a Failure.
   */
  private fun support(debuggerId: DebuggerId) = FLEET_DEBUGGER_SUPPORT_EP.extensions.firstOrNull { it.debuggerId == debuggerId }

  override suspend fun loadBreakpoints(): RpcResult<List<DebugBreakpoint>, DebugQueryFailure> {
    // Gathers the line breakpoints of every workspace project, each paired with its platform
    // project so that a later removal reaches the right breakpoint manager.
    val lineBreakpoints = ws.projects.values.flatMap { project ->
      XDebuggerManager.getInstance(project.ijProject).breakpointManager.allBreakpoints.filterIsInstance<XLineBreakpoint<*>>().map { project.ijProject to it }
    }
    // Only breakpoints in documents that the workspace has open can be named to the client.
    return RpcResult.success(lineBreakpoints.mapNotNull { (project, breakpoint) ->
      val documentId = readAction {
        // Resolves the breakpoint's file URL to a virtual file, then to its document, then to the
        // workspace document id, all inside a read action; a null at any step drops the breakpoint
        // from the result.
        VirtualFileManager.getInstance().findFileByUrl(breakpoint.fileUrl)?.let { FileDocumentManager.getInstance().getDocument(it) }?.let(ws::findWsDocumentId)
      } ?: return@mapNotNull null
      // Reuses the id already handed out for this very breakpoint object (an identity check, not
      // equality), so repeated loads give the client the same ids; otherwise a random id is minted
      // and stored. The search is linear in the number of known breakpoints.
      val id = breakpoints.entries.firstOrNull { it.value.second === breakpoint }?.key
               ?: DebugBreakpointId(UID.random()).also { breakpoints[it] = project to breakpoint }
      // Type id, line, enabled flag and condition text are copied as they are; a breakpoint
      // without a condition sends null.
      DebugBreakpoint(id, ProtocolBreakpointType(breakpoint.type.id), documentId, breakpoint.line, breakpoint.isEnabled, breakpoint.conditionExpression?.expression)
    })
  }

  /**
   * Emits one list of every registered extension's debugger id and then completes, so extensions
   * registered later are not reported on this flow.
   */
  override suspend fun getSupportedDebuggers(): Flow<List<DebuggerId>> = flowOf(FLEET_DEBUGGER_SUPPORT_EP.extensions.map { it.debuggerId })

  /** False where the document is not in a project, no debugger has a line breakpoint type for its file or the line can't hold one. */
  override suspend fun addBreakpoint(breakpoint: DebugBreakpoint): Boolean {
    // Rejects unknown document ids before findDocument is asked about them.
    if (!ws.isDocumentRegistered(breakpoint.documentId)) return false
    val (info, project) = ws.findDocument(breakpoint.documentId)
    // A document outside any project has no breakpoint manager to add to.
    if (project == null) return false
    val file = FileDocumentManager.getInstance().getFile(info.document) ?: return false
    // Takes the first extension that offers a breakpoint type for this file; a type that is not a
    // line breakpoint type also yields false.
    val type = FLEET_DEBUGGER_SUPPORT_EP.extensions.firstNotNullOfOrNull { it.getBreakpointType(project, file) } as? XLineBreakpointType<*> ?: return false
    // CannotPutBreakpoint runs under a read action; true means the line can't hold a breakpoint,
    // and nothing is added.
    if (readAction(CannotPutBreakpoint(type, file, breakpoint, project))) return false
    // Stored under the client's own id, so later update and remove calls with that id find this
    // platform breakpoint.
    breakpoints[breakpoint.id] = project to addLineBreakpoint(project, type, file, breakpoint)
    return true
  }

  /**
   * Generic in P so that the properties from type.createBreakpointProperties match the type's
   * parameter; once the breakpoint is created, its enabled state and condition are applied through
   * update.
   */
  private fun <P : XBreakpointProperties<*>> addLineBreakpoint(project: Project, type: XLineBreakpointType<P>, file: VirtualFile, breakpoint: DebugBreakpoint) =
    XDebuggerManager.getInstance(project).breakpointManager.addLineBreakpoint(type, file.url, breakpoint.line, type.createBreakpointProperties(file, breakpoint.line))
      .also { it.update(breakpoint) }

  /**
   * Copies the enabled flag and condition onto an existing platform breakpoint. A null condition
   * clears it, and a given condition is built with no language and no custom info.
   */
  private fun XLineBreakpoint<*>.update(breakpoint: DebugBreakpoint) {
    isEnabled = breakpoint.enabled
    conditionExpression = breakpoint.condition?.let { XExpressionImpl(it, null, null) }
  }

  /** A breakpoint that moved to another line or document is put there anew. */
  override suspend fun updateBreakpoint(breakpoint: DebugBreakpoint) {
    // Unknown ids are ignored.
    val (_, xBreakpoint) = breakpoints[breakpoint.id] ?: return
    // file is null when the document is no longer open, which fails the URL comparison below and
    // sends the breakpoint through remove-and-add.
    val file = ws.documents[breakpoint.documentId]?.let { FileDocumentManager.getInstance().getFile(it.document) }
    if (xBreakpoint.line == breakpoint.line && xBreakpoint.fileUrl == file?.url) {
      xBreakpoint.update(breakpoint)
    }
    else {
      // Removing first frees the id, so the following add stores the new platform breakpoint under
      // the same id; if that add returns false, the id is no longer known.
      removeBreakpoint(breakpoint.id)
      addBreakpoint(breakpoint)
    }
  }

  override suspend fun removeBreakpoint(breakpointId: DebugBreakpointId) {
    // The id leaves the map before the manager is called, so a second call with the same id
    // returns without touching the manager.
    val (project, xBreakpoint) = breakpoints.remove(breakpointId) ?: return
    XDebuggerManager.getInstance(project).breakpointManager.removeBreakpoint(xBreakpoint)
  }

  /** Starts the session and waits until the debugger reports the connection to the program. */
  override suspend fun startSession(platform: DebuggerId, sessionId: DebugSessionId, projectRootId: ProjectRootId, parameters: kotlinx.serialization.json.JsonElement): RpcResult<Unit, DebugQueryFailure> {
    // Both lookups return failures, not exceptions, before any connection is tried.
    val support = support(platform) ?: return RpcResult.failure(DebugQueryFailure.Failure("Debugger ${platform.id} is not supported"))
    val project = ws.projects[projectRootId]?.ijProject ?: return RpcResult.failure(DebugQueryFailure.Failure("Project $projectRootId is not open"))
    // Handed to the debugger support to be completed when the program connects; it is awaited only
    // at the end, after the session is registered.
    val connectionResult = CompletableDeferred<RpcResult<Unit, DebugQueryFailure>>()
    // connect either fails at once, which is returned as is, or yields the platform session.
    val started = support.connect(project, parameters, connectionResult)
    if (started is RpcResult.Failure) return RpcResult.failure(started.error)
    val xDebugSession: XDebugSession = started.getOrThrow()
    // Conflated, so a subscriber sees the latest state rather than every transition.
    val states = ConflatedBroadcastChannel<DebugSessionStateInternal>()
    val session = DebugSession(xDebugSession, platform, states)
    // The listener turns platform session events into states and also receives the commands
    // channel.
    xDebugSession.addSessionListener(DebugSessionListener(xDebugSession, states, sessionId, session.commandsChannel))
    // A session that stopped or paused before the listener came is not told again.
    if (xDebugSession.isStopped) return RpcResult.failure(DebugQueryFailure.SessionClosed(sessionId))
    // When no state has been published yet but the session is already paused, a Suspended state
    // with a fresh suspension id is published by hand; if the listener already sent a state, this
    // step is skipped.
    if (states.valueOrNull == null) xDebugSession.suspendContext?.let { states.trySend(DebugSessionStateInternal.Suspended(DebugSuspension(it, DebugSuspensionId(UID.random())))) }
    // Registration makes the session reachable under sessionId by connectToSession and
    // withSuspension.
    sessionManager().addSession(sessionId, session)
    // Commands run one at a time, in arrival order, on a coroutine of the global connection until
    // the channel closes.
    globalFleetConnection.launch { session.commandsChannel.consumeEach(session::execute) }
    // The connection outcome comes from StartSessionConnection over connectionResult and is cast
    // to the declared type unchecked.
    @Suppress("UNCHECKED_CAST")
    return StartSessionConnection(connectionResult).invokeSuspend() as RpcResult<Unit, DebugQueryFailure>
  }

  override suspend fun connectToSession(sessionId: DebugSessionId, commandsFlow: Flow<DebugSessionCommand>): RpcResult<FlowWrapper<DebugSessionState>, DebugQueryFailure> {
    // Fails when the session was never registered or is gone.
    val session = sessionManager().getSession(sessionId) ?: return RpcResult.failure(DebugQueryFailure.SessionClosed(sessionId))
    // One holder shared by both coroutines launched below, which read and write the suspension id
    // the client currently knows.
    val suspensionId = Ref.ObjectRef<DebugSuspensionId?>()
    // Unbounded buffer, so the producing coroutine does not suspend while the client reads slowly.
    val clientEvents = Channel<DebugSessionState>(Channel.UNLIMITED)
    // The subscription is opened before anything is launched, so the current conflated state is
    // delivered to it.
    val states = session.states.openSubscription()
    // Both coroutines run on the global connection, not in the caller's scope, so they keep
    // running after this call returns.
    globalFleetConnection.launch { commandsFlow.collect(DebugCommandCollector(session, suspensionId, this@XDebugBackendService)) }
    globalFleetConnection.launch { connectToSession2(states, this@XDebugBackendService, sessionId, clientEvents, suspensionId) }
    // consumeAsFlow lets the returned flow be collected only once.
    return RpcResult.success(FlowWrapper(clientEvents.consumeAsFlow()))
  }

  /** Runs [action] on the session's current suspension, which must be [suspensionId]. */
  private inline fun <T> withSuspension(sessionId: DebugSessionId, suspensionId: DebugSuspensionId,
                                        action: (DebugSuspension) -> RpcResult<T, DebugQueryFailure>): RpcResult<T, DebugQueryFailure> {
    // A missing session reports SessionClosed.
    val session = sessionManager().getSession(sessionId) ?: return RpcResult.failure(DebugQueryFailure.SessionClosed(sessionId))
    // A suspension other than the current one, or none at all while the session runs, reports
    // SuspensionInvalidated, so ids from an earlier pause are not served.
    val suspension = session.suspension()?.takeIf { it.id == suspensionId } ?: return RpcResult.failure(DebugQueryFailure.SuspensionInvalidated(sessionId))
    return action(suspension)
  }

  /**
   * Each call mints new stack ids and records them in the suspension, so ids from an earlier
   * listing still resolve while that suspension is current.
   */
  override suspend fun listStacks(sessionId: DebugSessionId, suspensionId: DebugSuspensionId): RpcResult<List<DebugStack>, DebugQueryFailure> =
    withSuspension(sessionId, suspensionId) { suspension ->
      RpcResult.success(suspension.suspendContext.executionStacks.map { stack ->
        val id = DebugStackId(UID.random())
        suspension.stacks[id] = stack
        // Only the stack's name and icon are sent; the icon is converted inside a read action.
        DebugStack(DebugStackPresentation(stack.displayName, null, readAction { stack.icon.toProtocolIcon() }, null), id)
      })
    }

  override suspend fun listStackFrames(sessionId: DebugSessionId, suspensionId: DebugSuspensionId, stackId: DebugStackId): RpcResult<List<DebugStackFrame>, DebugQueryFailure> =
    withSuspension(sessionId, suspensionId) { suspension ->
      val stack = suspension.stacks[stackId] ?: return RpcResult.failure(DebugQueryFailure.SuspensionInvalidated(sessionId))
      val deferred = CompletableDeferred<List<DebugStackFrame>>()
      // Liveness signal for StackFrameContainer: once the job is cancelled, the container reports
      // itself obsolete to the platform.
      val job = Job()
      // The platform delivers frames asynchronously through a container. StackFramesRunnable runs
      // on a pooled thread, and the deferred completes when the last batch arrives or an error is
      // reported.
      ApplicationManager.getApplication().executeOnPooledThread(StackFramesRunnable(stack, job, deferred, suspension))
      try {
        RpcResult.success(deferred.await())
      }
      catch (e: IllegalStateException) {
        // StackFrameContainer.errorOccurred fails the deferred with an IllegalStateException,
        // whose message becomes the Failure text.
        RpcResult.failure(DebugQueryFailure.Failure(e.message))
      }
      finally {
        // Cancelled on every exit, including cancellation of the caller, so the container turns
        // obsolete once nobody awaits its frames.
        job.cancel()
      }
    }

  override suspend fun listFrameVariables(sessionId: DebugSessionId, suspensionId: DebugSuspensionId, frameId: DebugStackFrameId): RpcResult<List<DebugVariable>, DebugQueryFailure> =
    withSuspension(sessionId, suspensionId) { suspension ->
      val frame = suspension.stackFrames[frameId] ?: return RpcResult.failure(DebugQueryFailure.SuspensionInvalidated(sessionId))
      // A fresh node collects the frame's top-level children; variables awaits the first batch and
      // numbers it from 0.
      val node = ChildrenNode()
      frame.computeChildren(node)
      variables(suspension, node, node.batch, 0)
    }

  /** The next children of a variable where [fetchMoreAction] is given (its continuation is used once), else the first. */
  override suspend fun listVariableChildren(sessionId: DebugSessionId, suspensionId: DebugSuspensionId, variableId: DebugVariableId,
                                            fetchMoreAction: DebugVariableAction.FetchMore?): RpcResult<List<DebugVariable>, DebugQueryFailure> =
    withSuspension(sessionId, suspensionId) { suspension ->
      val value = suspension.stackVariables[variableId] ?: return RpcResult.failure(DebugQueryFailure.SuspensionInvalidated(sessionId))
      if (fetchMoreAction != null) {
        // remove consumes the continuation, so each continuation id works only once and a repeated
        // request fails with "Nothing more to fetch".
        val (node, more) = fetchMoreAction.continuationUID?.let { continuations[suspensionId]?.remove(it) }
                           ?: return RpcResult.failure(DebugQueryFailure.Failure("Nothing more to fetch for $variableId"))
        // Numbering continues from the count the client already has, and node.next(more) yields
        // the next batch.
        return variables(suspension, node, node.next(more), fetchMoreAction.loadedElementsCount)
      }
      // Without a FetchMore action, the variable's children are computed from the start and
      // numbered from 0.
      val node = ChildrenNode()
      value.computeChildren(node)
      variables(suspension, node, node.batch, 0)
    }

  /**
   * The variables of one batch of children, numbered from [loaded]. Where the node has more, a last
   * entry carries the action that fetches them.
   */
  private suspend fun variables(suspension: DebugSuspension, node: ChildrenNode, batch: CompletableDeferred<ChildrenNode.Batch>, loaded: Int): RpcResult<List<DebugVariable>, DebugQueryFailure> {
    // An IllegalStateException from the batch becomes a Failure carrying its message.
    val children = try {
      batch.await()
    }
    catch (e: IllegalStateException) {
      return RpcResult.failure(DebugQueryFailure.Failure(e.message))
    }
    // Each child takes position loaded + i, and its new id is registered in the suspension so that
    // listVariableChildren can expand it later.
    val variables = children.children.mapIndexed { i, (name, value) ->
      value.toDebugVariable(loaded + i, name).also { suspension.stackVariables[it.id] = value }
    }
    // With nothing pending, the list is returned without a placeholder.
    val more = children.more ?: return RpcResult.success(variables)
    val continuation = UID.random()
    // Kept under the suspension's id so that a FetchMore naming the same suspension finds the node
    // and its continuation.
    continuations.getOrPut(suspension.id) { ConcurrentHashMap() }[continuation] = node to more
    // Example: 3 loaded before plus a batch of 5 gives count 8; the placeholder takes position 8,
    // and its FetchMore carries 8, so the next batch is numbered from 8.
    val count = loaded + variables.size
    val fetchMore = DebugVariable(DebugVariableId(UID.random()), count, DebugVariableAction.FetchMore(count, continuation),
                                  DebugVariablePresentation("...", null, null, null, "", false))
    return RpcResult.success(variables + fetchMore)
  }

  override suspend fun collectProcessesToAttach(platform: DebuggerId): RpcResult<List<ProcessAttachInfo>, DebugQueryFailure> {
    val support = support(platform) ?: return RpcResult.failure(DebugQueryFailure.Failure("Debugger ${platform.id} is not supported"))
    // Asks the extension about every workspace project; distinct drops entries that several
    // projects report equally.
    return RpcResult.success(ws.projects.values.flatMap { support.collectProcessesToAttach(it.ijProject) }.distinct())
  }

  override suspend fun evaluate(sessionId: DebugSessionId, suspensionId: DebugSuspensionId, frameId: DebugStackFrameId,
                                expression: DebugExpressionId): RpcResult<DebugVariable, DebugQueryFailure> =
    withSuspension(sessionId, suspensionId) { suspension ->
      val frame = suspension.stackFrames[frameId] ?: return RpcResult.failure(DebugQueryFailure.SuspensionInvalidated(sessionId))
      // Expressions are registered by createOrUpdateExpression, and an unknown id fails here.
      val xExpression = sessionManager().expressions[expression] ?: return RpcResult.failure(DebugQueryFailure.Failure("Expression ${expression.id} is unknown"))
      // A frame without an evaluator can't evaluate, and the call fails without trying.
      val evaluator = frame.evaluator ?: return RpcResult.failure(DebugQueryFailure.Failure("The frame cannot evaluate expressions"))
      val deferred = CompletableDeferred<RpcResult<DebugVariable, DebugQueryFailure>>()
      // Evaluation is asynchronous: EvaluateCallback completes the deferred with the result, and
      // the frame's source position is passed as context.
      evaluator.evaluate(xExpression, EvaluateCallback(deferred, xExpression, suspension), frame.sourcePosition)
      // Suspends until the callback answers; no timeout is applied here.
      deferred.await()
    }

  /** The expression is the text of the workspace document [documentId], in the language of the debugger's editors. */
  override suspend fun createOrUpdateExpression(expressionId: DebugExpressionId, documentId: fleet.util.UID, debuggerId: DebuggerId) {
    // When the document is not open, only a warning is logged, and any expression stored earlier
    // under this id is kept.
    val document = ws.documents[documentId]?.document ?: return logger.warn { "Document $documentId of expression $expressionId is not open" }
    // The language is null when no editor provider is found or its file type is not a
    // LanguageFileType, and the expression is then stored without one.
    val language = (sessionManager().findEditorProvider(debuggerId)?.getFileType() as? LanguageFileType)?.language
    // The text is read once, here; later edits to the document take effect only on another call.
    sessionManager().expressions[expressionId] = XExpressionImpl(readAction { document.text }, language, null)
  }

  override suspend fun removeExpression(expressionId: DebugExpressionId) {
    sessionManager().expressions.remove(expressionId)
  }
}
