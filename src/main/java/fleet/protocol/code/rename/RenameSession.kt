package fleet.protocol.code.rename

import fleet.api.RpcResult
import fleet.api.SourcePosition
import fleet.api.codeinsight.GlobalDiff
import fleet.protocol.code.navigation.Usage
import fleet.rpc.core.RemoteObject
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

/**
 * Later calls refer to a rename target by UID, not by position. Preview and validation return
 * nothing: results arrive through the channel the caller passes in. Usages come as a channel tied
 * to the given coroutine scope.
 */
interface RenameSession : RemoteObject {
  /**
   * Returns a given list of target definitions to rename at [sourcePosition]
   */
  suspend fun getRenameTargets(sourcePosition: SourcePosition, allowResolve: Boolean): RpcResult<List<RenameTarget>, String>?

  /**
   * Returns the usages for given [targetId] streamed in [coroutineScope]
   */
  suspend fun getRenamedUsages(coroutineScope: CoroutineScope, targetId: UID): ReceiveChannel<Usage>?

  /**
   * Updates [resultChannel] with snapshots of the rename preview for the given [usages].
   */
  suspend fun getRenamePreview(
    targetId: UID,
    newName: String,
    usages: List<Usage>,
    resultChannel: SendChannel<GlobalDiff>,
  )

  /**
   * Updates [conflicts] with the conflicts if provided new name for symbol with given targetId has been renamed.
   */
  suspend fun validateRenameName(
    targetId: UID,
    newName: String,
    conflicts: SendChannel<RenameConflict>,
  )

  /**
   * Renames symbol for the given targetId
   */
  suspend fun rename(targetId: UID, newName: String): GlobalDiff?
}
