package fleet.backend.workspace

import fleet.util.UID
import kotlinx.serialization.Serializable

/** A document whose last edit is not the one a request assumed: [actualEditId] is null when the document is not open. */
@Serializable
data class Conflict(val expectedEditId: UID, val actualEditId: UID?, val documentId: UID)
