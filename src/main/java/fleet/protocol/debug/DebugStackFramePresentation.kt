/*
 * Holds a stack frame's display data (a required title plus optional hint, icon and description)
 * as a serializable value implementing DebugValuePresentation.
 */
package fleet.protocol.debug

import fleet.api.codeinsight.ProtocolIcon
import kotlinx.serialization.Serializable

/**
 * Serialized field names come from the property names, so renaming a property changes the
 * serialized form.
 */
@Serializable
data class DebugStackFramePresentation(override val title: String,
                                       override val hint: String?,
                                       override val icon: ProtocolIcon?,
                                       override val description: String?,
) : DebugValuePresentation
