/*
 * Declares the contract that a debugger integration implements and registers through the extension
 * point below. connect starts a session from JSON parameters and reports its outcome both as the
 * return value and through the deferred connection result. The breakpoint type is chosen per file,
 * and attachable processes default to an empty list.
 */
package fleet.backend.debugger

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XBreakpointType
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import fleet.api.RpcResult
import fleet.protocol.debug.DebugQueryFailure
import fleet.protocol.debug.DebuggerId
import fleet.protocol.debug.ProcessAttachInfo
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.JsonElement

interface FleetDebuggerSupport {
    val debuggerId: DebuggerId

    fun connect(
        project: Project,
        parameters: JsonElement,
        connectionResult: CompletableDeferred<RpcResult<Unit, DebugQueryFailure>>,
    ): RpcResult<XDebugSession, DebugQueryFailure>

    /**
     * The return type is nullable, so callers must handle files for which no breakpoint type is
     * given.
     */
    fun getBreakpointType(project: Project, file : VirtualFile): XBreakpointType<out XBreakpoint<out XBreakpointProperties<*>>, out XBreakpointProperties<*>>?

    fun getDebuggerEditorsProvider(): XDebuggerEditorsProvider?

    fun collectProcessesToAttach(project: Project): List<ProcessAttachInfo> = emptyList()
}

/**
 * Implementations are looked up under this extension point name.
 */
val FLEET_DEBUGGER_SUPPORT_EP: ExtensionPointName<FleetDebuggerSupport> = ExtensionPointName.create("fleet.backend.debuggerSupport")

/**
 * This mutable top-level flag starts false, so isDisabled reads true until something sets enabled.
 */
var enabled: Boolean = false
val isDisabled: Boolean get() = !enabled
