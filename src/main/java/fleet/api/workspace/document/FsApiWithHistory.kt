/*
 * Declares suspend file operations that work through a content store, with results wrapped in
 * RpcResult and an IOError on failure. Reading or deleting a single file gives a ContentStorageApi
 * blob handle. A write takes either a stream of blobs on a channel or an existing handle. The
 * directory and streamed-write calls send their results on a channel instead of returning them.
 */
package fleet.api.workspace.document

import fleet.api.IOError
import fleet.api.OpenMode
import fleet.api.ProtocolPath
import fleet.api.RpcResult
import fleet.rpc.core.Blob
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

public interface FsApiWithHistory {
	public suspend fun readFileStoreContent(path: ProtocolPath): RpcResult<ContentStorageApi.BlobObjectHandle, in IOError>
	public suspend fun deleteFileStoreContent(path: ProtocolPath): RpcResult<ContentStorageApi.BlobObjectHandle, in IOError>
	/**
	 * Results arrive on progress as pairs of path and handle, or as IOErrors; the function itself
	 * returns nothing.
	 */
	public suspend fun deleteDirectoryStoreContent(
		deletionRoot: ProtocolPath,
		progress: SendChannel<RpcResult<Pair<ProtocolPath, ContentStorageApi.BlobObjectHandle>, in IOError>>
	)

	/**
	 * The outcome goes to completion as a ContentChange or an IOError; expectedHash defaults to
	 * null and openMode to OpenMode.Existing.
	 */
	public suspend fun writeFileStoreContents(
		path: ProtocolPath,
		byteStream: ReceiveChannel<Blob>,
		expectedHash: Blob? = null,
		openMode: OpenMode = OpenMode.Existing,
		completion: SendChannel<RpcResult<ContentChange, in IOError>>
	)

	public suspend fun writeFile(
		path: ProtocolPath,
		content: ContentStorageApi.BlobObjectHandle,
		expectedHash: Blob? = null,
		openMode: OpenMode = OpenMode.Existing
	): RpcResult<Blob, in IOError>

	public suspend fun isTooLargeToStoreContents(path: ProtocolPath): Boolean
	public suspend fun createDirectoryAll(path: ProtocolPath): RpcResult<List<ProtocolPath>, in IOError>
}
