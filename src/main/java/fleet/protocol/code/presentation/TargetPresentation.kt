/*
 * Carries a code target's display data in a serializable form, with required text and optional
 * icons, container, location and attribute keys.
 */
package fleet.protocol.code.presentation

import fleet.api.codeinsight.ProtocolIcon
import kotlinx.serialization.Serializable

/**
 * Only presentableText is non-nullable; every other property may be null.
 */
@Serializable
data class TargetPresentation (
    val icon: ProtocolIcon?,
    val presentableText: String,
    val presentableTextAttributeKey: String?,
    val containerText: String?,
    val containerTextAttributeKey: String?,
    val locationText: String?,
    val locationIcon: ProtocolIcon?,
)
