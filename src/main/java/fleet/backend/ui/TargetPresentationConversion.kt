package fleet.backend.ui

import fleet.protocol.code.presentation.TargetPresentation

/**
 * Only the main and location icons are converted; the text attribute keys are always
 * sent as null.
 */
fun com.intellij.navigation.TargetPresentation.toFleetTargetPresentation(): fleet.protocol.code.presentation.TargetPresentation =
  fleet.protocol.code.presentation.TargetPresentation(
    icon = icon.toProtocolIcon(),
    presentableText = presentableText,
    presentableTextAttributeKey = null,
    containerText = containerText,
    containerTextAttributeKey = null,
    locationText = locationText,
    locationIcon = locationIcon.toProtocolIcon()
  )

/**
 * Wraps a bare string as a presentation. The other six positional arguments are null, so they must
 * follow the constructor's parameter order.
 */
internal fun stringTargetPresentation(s: String): fleet.protocol.code.presentation.TargetPresentation =
  fleet.protocol.code.presentation.TargetPresentation(null, s, null, null, null, null, null)
