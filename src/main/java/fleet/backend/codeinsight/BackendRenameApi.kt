/*
 * Exposes renaming to the protocol layer by giving each session request a new BackendRenamer bound
 * to this workspace.
 */
package fleet.backend.codeinsight

import fleet.backend.workspace.BackendWorkspace
import fleet.backend.workspace.WorkspaceAwareApi
import fleet.protocol.code.rename.RenameApi
import fleet.protocol.code.rename.RenameSession

class BackendRenameApi(ws: BackendWorkspace) : WorkspaceAwareApi(ws), RenameApi {
  override suspend fun createRenameSession(): RenameSession = BackendRenamer(ws)
}
