/*
 * Gathers one set of workspace changes as maps: added and removed files with a string each, moved
 * files as address pairs, per-file edit operations, and versioned operations per document keyed by
 * UID.
 */
package fleet.api.codeinsight

import andel.operation.Operation
import fleet.api.FileAddress
import fleet.api.workspace.document.VersionedOperation
import fleet.util.UID
import kotlinx.serialization.Serializable

@Serializable
data class GlobalDiff(
  val addedFiles: Map<FileAddress, String>,
  val removedFiles: Map<FileAddress, String>,
  val movedFiles: Map<FileAddress, FileAddress>,
  val changedFiles: Map<FileAddress, Operation>,
  val changedDocuments: Map<UID, VersionedOperation>,
) {
  companion object {
    /**
     * Every map is empty, so this value describes no change.
     */
    val empty = GlobalDiff(
      addedFiles = emptyMap(),
      removedFiles = emptyMap(),
      movedFiles = emptyMap(),
      changedFiles = emptyMap(),
      changedDocuments = emptyMap(),
    )
  }
}
