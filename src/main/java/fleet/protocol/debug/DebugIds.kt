package fleet.protocol.debug

import fleet.api.codeinsight.ProtocolIcon
import fleet.util.UID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DebugSessionId(val id: UID)

/** One stop of a session; what was read during it is valid until the session resumes. */
@Serializable
data class DebugSuspensionId(val id: UID)

@Serializable
data class DebugVariableId(val id: UID)

/** A watch expression, kept as a workspace document. */
@Serializable
data class DebugExpressionId(val id: UID)

@Serializable
data class DebugBreakpointId(val id: UID)

/** A debugger that the backend supports, by name. */
@Serializable
data class DebuggerId(val id: String)

@Serializable
data class ProtocolBreakpointType(val id: String)

/** A line breakpoint of a document. */
@Serializable
data class DebugBreakpoint(
  val id: DebugBreakpointId,
  val type: ProtocolBreakpointType,
  val documentId: UID,
  val line: Int,
  val enabled: Boolean = true,
  val condition: String? = null,
)

/** What the client asks a suspended or running session to do. */
@Serializable
sealed class DebugSessionCommand {
  @Serializable
  @SerialName("Resume")
  object Resume : DebugSessionCommand()

  @Serializable
  @SerialName("Pause")
  object Pause : DebugSessionCommand()

  @Serializable
  @SerialName("StepOver")
  object StepOver : DebugSessionCommand()

  @Serializable
  @SerialName("StepInto")
  object StepInto : DebugSessionCommand()

  @Serializable
  @SerialName("StepOut")
  object StepOut : DebugSessionCommand()

  @Serializable
  @SerialName("Stop")
  object Stop : DebugSessionCommand()
}

/** A local process that a debugger can attach to. */
@Serializable
data class ProcessAttachInfo(val pid: Int, val name: String, val commandLine: String?)

/** How a node of a debugger view is shown. */
interface DebugValuePresentation {
  val title: String
  val hint: String?
  val icon: ProtocolIcon?
  val description: String?
}

@Serializable
data class DebugVariablePresentation(
  val name: String,
  val value: String?,
  val type: String?,
  val icon: ProtocolIcon?,
  val separator: String,
  val hasChildren: Boolean,
)
