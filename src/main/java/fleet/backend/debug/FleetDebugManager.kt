/*
 * Builds editor documents for debugger expressions typed against a suspended stack frame, using
 * per-session state registered from outside. Sessions live in a concurrent map that callers fill
 * and clear through add and remove, and createDocument reads it. createDocument walks from session
 * to current suspension to frame to source position and project, returning null when an earlier
 * link is absent. It then caches the expression by its id and asks the editors provider registered
 * for the session's debugger to create the document inside a read action.
 */
package fleet.backend.debug

import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.ProjectUtil
import com.intellij.xdebugger.XExpression
import com.intellij.xdebugger.evaluation.EvaluationMode
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import com.intellij.xdebugger.impl.breakpoints.XExpressionImpl
import fleet.backend.readAction
import fleet.backend.debugger.FLEET_DEBUGGER_SUPPORT_EP
import fleet.protocol.debug.DebugDocumentInfo
import fleet.protocol.debug.DebugExpressionId
import fleet.protocol.debug.DebugSessionId
import fleet.protocol.debug.DebuggerId
import java.util.concurrent.ConcurrentHashMap

@Service
class FleetDebugManager {

  private val sessions = ConcurrentHashMap<DebugSessionId, DebugSession>()
  /**
   * Cache of expressions by id, filled by createDocument; the text first stored for an id is kept
   * for that id.
   */
  internal val expressions = ConcurrentHashMap<DebugExpressionId, XExpression>()

  fun findEditorProvider(debuggerId: DebuggerId): XDebuggerEditorsProvider? {
    // If several extensions share the debugger id, the first registered one wins; null when none
    // matches.
    return FLEET_DEBUGGER_SUPPORT_EP.extensions.firstOrNull { it.debuggerId == debuggerId }?.getDebuggerEditorsProvider()
  }

  fun getSession(sessionId: DebugSessionId): DebugSession? {
    return sessions[sessionId]
  }

  fun addSession(sessionId: DebugSessionId, session: DebugSession) {
    sessions[sessionId] = session
  }

  fun removeSession(sessionId: DebugSessionId) {
    sessions.remove(sessionId)
  }

  fun createDocument(debugDocumentInfo: DebugDocumentInfo, expression: String): Document? {
    val session = sessions[debugDocumentInfo.sessionId]
    if (session == null) {
      log.debug { "Debug session with ${debugDocumentInfo.sessionId} not found" }
      return null
    }
    val suspensionContext = session.suspension()
    if (suspensionContext == null) {
      log.debug { "Debug suspension for ${debugDocumentInfo.sessionId} not found" }
      return null
    }
    val stackFrame = suspensionContext.stackFrames[debugDocumentInfo.frameId]
    if (stackFrame == null) {
      log.debug { "Stack frame with id ${debugDocumentInfo.frameId}" }
      return null
    }
    // Unlike the lookups above, a missing source position or project throws
    // IllegalArgumentException instead of returning null.
    val sourcePosition = requireNotNull(stackFrame.sourcePosition) {
      "SourcePosition wasn't found"
    }
    val debuggerId = session.debuggerId
    val project = requireNotNull(ProjectUtil.guessProjectForFile(sourcePosition.file)) {
      "Project wasn't found"
    }
    // If the same expression id arrives again with different text, the cached expression from the
    // first call is reused.
    val xExpression = expressions.computeIfAbsent(
      debugDocumentInfo.expressionId
    ) {
      createExpression(expression, it)
    }
    // A missing editors provider makes the whole call return null.
    return readAction {
      val editorsProvider = findEditorProvider(debuggerId)
                            ?: return@readAction null
      editorsProvider.createDocument(
        project, xExpression, sourcePosition, EvaluationMode.EXPRESSION
      )
    }
  }

  private fun createExpression(expression: String, it: DebugExpressionId): XExpression = XExpressionImpl(expression, null, null)
}
