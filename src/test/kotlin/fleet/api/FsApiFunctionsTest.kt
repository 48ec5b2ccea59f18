package fleet.api

import fleet.rpc.core.Blob
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.nio.file.NoSuchFileException
import java.security.MessageDigest

class FsApiFunctionsTest {
  /** Files in memory; only the calls that the FsApi functions make are served. */
  private class MemoryFs : FsApi {
    /**
     * Holds the whole content of each path; a path is present exactly when its file exists.
     */
    val files = HashMap<ProtocolPath, ByteArray>()

    override suspend fun createFile(path: ProtocolPath, byteStream: ReceiveChannel<Blob>?, completion: SendChannel<RpcResult<Unit, IOError>>) {
      // For an existing path the unread byte stream is cancelled and FileAlreadyExists is sent,
      // while the stored bytes stay unchanged.
      if (path in files) {
        byteStream?.cancel()
        completion.send(RpcResult.failure(IOError.FileAlreadyExists(path.toString())))
      }
      else {
        // A null stream creates an empty file.
        files[path] = byteStream?.readAllBytes() ?: ByteArray(0)
        completion.send(RpcResult.success(Unit))
      }
      // Both branches close the completion channel, so a caller reading until close sees exactly
      // one result.
      completion.close()
    }

    /**
     * expectedHash and openMode are ignored: the contents are always replaced, and the reply is
     * the SHA-1 digest of the bytes received.
     */
    override suspend fun writeFile(path: ProtocolPath, byteStream: ReceiveChannel<Blob>, expectedHash: Blob?, openMode: OpenMode, completion: SendChannel<RpcResult<Blob, IOError>>) {
      val bytes = byteStream.readAllBytes()
      files[path] = bytes
      completion.send(RpcResult.success(Blob(MessageDigest.getInstance("SHA-1").digest(bytes))))
      completion.close()
    }

    override suspend fun readFile(path: ProtocolPath, byteStream: SendChannel<RpcResult<Blob, IOError>>): RpcResult<Unit, IOError> {
      // A missing path fails the call itself, and nothing is sent on byteStream.
      val bytes = files[path] ?: return RpcResult.failure(IOError.FileNotFound(path.toString()))
      byteStream.writeAllBlobIOError(bytes.inputStream())
      return RpcResult.success(Unit)
    }

    /**
     * Only the length comes from the stored bytes, and lastModified is always 0; a missing path
     * gives FileNotFound.
     */
    override suspend fun fileAttributes(path: ProtocolPath, followSymlinks: Boolean): RpcResult<FileAttributes, IOError> =
      files[path]?.let { RpcResult.success(FileAttributes(length = it.size.toLong(), lastModified = 0)) }
      ?: RpcResult.failure(IOError.FileNotFound(path.toString()))

    override suspend fun getGreeting(): FsdGreeting = TODO()
    override suspend fun createTempDir(): ProtocolPath = TODO()
    override suspend fun userHome(): ProtocolPath = TODO()
    override suspend fun listDirectory(path: ProtocolPath, withAttrs: Boolean): RpcResult<List<FileInfo>, IOError> = TODO()
    override suspend fun canonicalize(path: ProtocolPath): RpcResult<ProtocolPath, IOError> = TODO()
    override suspend fun readSymlink(path: ProtocolPath): RpcResult<ProtocolPath, IOError> = TODO()
    override suspend fun fileHash(path: ProtocolPath): RpcResult<Blob, IOError> = TODO()
    override suspend fun setExecutable(path: ProtocolPath, executable: Boolean): RpcResult<Unit, IOError> = TODO()
    override suspend fun createDirectoryAll(path: ProtocolPath): RpcResult<Unit, IOError> = TODO()
    override suspend fun delete(path: ProtocolPath, recursive: Boolean): RpcResult<Unit, IOError> = TODO()
    override suspend fun moveFile(source: ProtocolPath, target: ProtocolPath, openMode: OpenMode): RpcResult<Unit, IOError> = TODO()
    override suspend fun sameFile(source: ProtocolPath, target: ProtocolPath): RpcResult<Boolean, IOError> = TODO()
    override suspend fun copyFile(source: ProtocolPath, target: ProtocolPath, openMode: OpenMode): RpcResult<Unit, IOError> = TODO()
    override suspend fun copyDirectory(source: ProtocolPath, target: ProtocolPath): RpcResult<Unit, IOError> = TODO()
    override suspend fun readFileWithAttributes(path: ProtocolPath, byteStream: SendChannel<RpcResult<Blob, IOError>>): RpcResult<FileAttributes, IOError> = TODO()
    override suspend fun detectCharset(path: ProtocolPath): RpcResult<DetectedCharset, IOError> = TODO()
  }

  private val path = ProtocolPath.of("/data/big.bin", Os.Linux)

  @Test
  fun `bytes written in blobs are read back whole`() = runBlocking {
    val fs = MemoryFs()
    // The bytes vary with their position, so any dropped or reordered blob would change both the
    // hash and the read-back array.
    val bytes = ByteArray(200_000) { (it % 251).toByte() }
    val hash = fs.writeFileAndUnwrap(path, bytes)
    // The returned hash must equal a SHA-1 over the whole array, which shows MemoryFs received
    // every byte in order.
    assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(bytes), hash.bytes)
    assertArrayEquals(bytes, readFileAndUnwrap(fs, path))
  }

  @Test
  fun `creating an existing file fails and a missing file reads as NoSuchFileException`() = runBlocking {
    val fs = MemoryFs()
    assertFalse(fs.exists(path))
    assertEquals(RpcResult.success<Unit, IOError>(Unit), fs.createFile(path, "abc".toByteArray()))
    assertTrue(fs.exists(path))
    // The second createFile, with no content, hits the path that now exists.
    assertEquals(IOError.FileAlreadyExists(path.toString()), fs.createFile(path).errorOrNull())
    assertEquals("abc", readFileAndUnwrap(fs, path).decodeToString())
    // The inner runBlocking is needed because readFileAndUnwrap suspends while the assertThrows
    // lambda does not.
    assertThrows<NoSuchFileException> { runBlocking { readFileAndUnwrap(fs, ProtocolPath.of("/missing", Os.Linux)) } }
    // The trailing Unit makes the runBlocking body, and so the test method, return Unit instead of
    // the assertThrows value.
    Unit
  }
}
