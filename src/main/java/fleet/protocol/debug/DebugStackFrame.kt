/*
 * Carries one debugger stack frame's id, optional source position and presentation as a
 * serializable value.
 */
package fleet.protocol.debug

import fleet.api.SourcePosition
import kotlinx.serialization.Serializable

/**
 * Position may be null, so a frame without a source location still serializes.
 */
@Serializable
data class DebugStackFrame(val id: DebugStackFrameId,
                           val position: SourcePosition?,
                           val presentation: DebugStackFramePresentation)
