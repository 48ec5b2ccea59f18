package fleet.api.workspace.document

import fleet.api.FileAddress
import fleet.rpc.FleetApi
import fleet.rpc.core.Blob
import fleet.util.UID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Undo across the workspace: what an undoable step did to documents and files, and the course of an undo. */
interface UndoApi : FleetApi {
  @Serializable
  sealed class FileModificationResult {
    @Serializable
    @SerialName("DocumentModificationResult")
    data class DocumentModificationResult(val documentId: UID, val operation: VersionedOperation) : FileModificationResult()

    @Serializable
    @SerialName("DocumentMoveResult")
    data class DocumentMoveResult(val documentId: UID, val newAddress: FileAddress) : FileModificationResult()

    @Serializable
    @SerialName("EmptyModificationResult")
    object EmptyModificationResult : FileModificationResult()

    @Serializable
    @SerialName("FileChange")
    data class FileChange(val address: FileAddress, val change: ContentChange) : FileModificationResult()
  }

  @Serializable
  sealed class GlobalUndoEvent {
    @Serializable
    @SerialName("Started")
    data class Started(val undoId: UID) : GlobalUndoEvent()

    @Serializable
    @SerialName("Problem")
    data class Problem(val undoId: UID, val message: String) : GlobalUndoEvent()

    @Serializable
    @SerialName("Failed")
    data class Failed(val undoId: UID, val message: String) : GlobalUndoEvent()
  }
}

/** Keeps file contents that an undo may need to put back. */
interface ContentStorageApi : FleetApi {
  /** A stored content, named by its hash. */
  @Serializable
  data class BlobObjectHandle(@Serializable(with = fleet.rpc.core.BlobSerializer::class) val hash: Blob)
}

/** A file's content before and after a write (null where the file did not exist). */
@Serializable
data class ContentChange(val before: ContentStorageApi.BlobObjectHandle?, val after: ContentStorageApi.BlobObjectHandle?)
