/*
 * Serializable edit carrying two Long offsets and its replacement text.
 */
package fleet.protocol.code.completion

import kotlinx.serialization.Serializable

@Serializable
data class AdditionalTextEdit(val offsetFrom: Long, val offsetTo: Long, val newText: String)
