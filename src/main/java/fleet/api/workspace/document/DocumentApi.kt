/*
 * Declares suspend RPC operations on documents: opening a file by address, optionally as binary,
 * gives a UID or an IOError, and a document identified by DocumentFileId can be moved or saved.
 */
package fleet.api.workspace.document

import fleet.api.FileAddress
import fleet.api.IOError
import fleet.api.OpenMode
import fleet.api.RpcResult
import fleet.api.document.DocumentFileId
import fleet.rpc.FleetApi
import fleet.util.UID

public interface DocumentApi : FleetApi {
	public suspend fun openFile(fileAddress: FileAddress, asBinaryFile: Boolean): RpcResult<UID, in IOError>
	public suspend fun move(documentId: DocumentFileId, newAddress: FileAddress, force: Boolean)
	public suspend fun save(documentId: DocumentFileId, mode: OpenMode, ignoreConflicts: Boolean)
}
