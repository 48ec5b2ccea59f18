/*
 * Carries one batch of completion items as a single serializable list.
 */
package fleet.protocol.code.completion

import kotlinx.serialization.Serializable

@Serializable
data class CompletionItemChunk(val items: List<CompletionItem>)
