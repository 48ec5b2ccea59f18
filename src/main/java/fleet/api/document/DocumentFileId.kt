package fleet.api.document

import fleet.util.UID
import kotlinx.serialization.Serializable

/** The id of a document that is backed by a file. */
@Serializable
data class DocumentFileId(val uid: UID)
