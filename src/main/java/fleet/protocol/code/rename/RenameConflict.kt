/*
 * Pairs a navigation Usage with conflict text in one kotlinx-serializable value.
 */
package fleet.protocol.code.rename

import fleet.protocol.code.navigation.Usage
import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoded input must supply both.
 */
@Serializable
data class RenameConflict(val usage: Usage, val conflictText: String)
