/*
 * Serializable value pairing a UID with a CodeInsightDocumentId.
 */
package fleet.api.workspace

import fleet.util.UID
import fleet.util.UIDSerializer
import kotlinx.serialization.Serializable

/**
 * Equality and hashing compare both ids; the UID is encoded with UIDSerializer.
 */
@Serializable
data class CodeInsightEditor(
    @Serializable(UIDSerializer::class)
    val id: UID,
    val documentId: CodeInsightDocumentId,
)
