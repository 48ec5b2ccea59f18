// Stands in for the IDE platform: a project's debug sessions and breakpoints. A session starts at once (no tab).
package com.intellij.xdebugger

import com.intellij.openapi.project.Project
import com.intellij.xdebugger.breakpoints.XBreakpointManager
import com.intellij.xdebugger.impl.XDebugSessionImpl
import com.intellij.xdebugger.impl.breakpoints.XBreakpointManagerImpl
import java.util.concurrent.CopyOnWriteArrayList

class XDebuggerManager(private val project: Project) {
  private val sessions = CopyOnWriteArrayList<XDebugSession>()

  val breakpointManager: XBreakpointManager = XBreakpointManagerImpl()

  val debugSessions: Array<XDebugSession> get() = sessions.toTypedArray()

  /** Creates the session and its process, registers the breakpoints with the process's handlers, and initializes it. */
  fun startSession(sessionName: String, starter: XDebugProcessStarter): XDebugSession {
    val session = XDebugSessionImpl(project, sessionName, breakpointManager as XBreakpointManagerImpl)
    session.init(starter.start(session))
    sessions.add(session)
    session.addSessionListener(object : XDebugSessionListener {
      override fun sessionStopped() {
        sessions.remove(session)
      }
    })
    return session
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): XDebuggerManager = project.getService(XDebuggerManager::class.java)
  }
}
