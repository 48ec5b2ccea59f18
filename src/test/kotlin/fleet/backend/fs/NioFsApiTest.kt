/*
 * Runs the nio-backed file api against a temporary directory, writing and reading through its blob
 * streams and comparing the results with what Files sees on disk. The tests cover how each open
 * mode treats an existing or a missing file, and how a missing file is reported. They also check
 * what a listing holds for files, folders and links, and how a relative link target is resolved.
 */
package fleet.backend.fs

import fleet.api.OpenMode
import fleet.api.ProtocolPath
import fleet.api.readFileAndUnwrap
import fleet.api.unwrap
import fleet.api.writeFileAndUnwrap
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class NioFsApiTest {
  @TempDir
  lateinit var dir: Path

  /**
   * Turns a name in the temporary directory into the protocol path that the api takes.
   */
  private fun path(name: String) = ProtocolPath.fromNioPath(dir.resolve(name))

  @Test
  fun `writes and reads a file through its blob streams`() = runBlocking {
    // The byte at index i is i mod 251, so each byte differs from its neighbours, and a shifted or
    // dropped chunk would change the array.
    val bytes = ByteArray(100_000) { (it % 251).toByte() }
    NioFsApi.writeFileAndUnwrap(path("f.bin"), bytes, OpenMode.New)
    assertArrayEquals(bytes, Files.readAllBytes(dir.resolve("f.bin")))
    assertArrayEquals(bytes, readFileAndUnwrap(NioFsApi, path("f.bin")))
  }

  @Test
  fun `the open mode decides whether the file may exist`() = runBlocking {
    Files.writeString(dir.resolve("old.txt"), "old")
    // New refuses an existing file and Existing refuses a missing one. When unwrapped, both
    // failures surface as the nio exceptions.
    assertThrows<FileAlreadyExistsException> { runBlocking { NioFsApi.writeFileAndUnwrap(path("old.txt"), byteArrayOf(1), OpenMode.New) } }
    assertThrows<NoSuchFileException> { runBlocking { NioFsApi.writeFileAndUnwrap(path("new.txt"), byteArrayOf(1), OpenMode.Existing) } }
    NioFsApi.writeFileAndUnwrap(path("old.txt"), "n".toByteArray(), OpenMode.Existing)
    assertEquals("n", Files.readString(dir.resolve("old.txt")))
    Files.writeString(dir.resolve("long.txt"), "a long content")
    // Create over a longer file truncates it and leaves only c.
    NioFsApi.writeFileAndUnwrap(path("long.txt"), "c".toByteArray(), OpenMode.Create)
    assertEquals("c", Files.readString(dir.resolve("long.txt")))
  }

  @Test
  fun `a missing file is reported as not found`() = runBlocking {
    assertThrows<NoSuchFileException> { runBlocking { readFileAndUnwrap(NioFsApi, path("missing")) } }
    // Without unwrapping, the missing file shows up as a failed result rather than as an
    // exception.
    assertTrue(NioFsApi.readFileWithAttributes(path("missing"), Channel(Channel.UNLIMITED)).isFailure())
  }

  @Test
  fun `lists a directory with the attributes of its entries`() = runBlocking {
    Files.createDirectory(dir.resolve("sub"))
    Files.writeString(dir.resolve("a.txt"), "abc")
    // Sorted by name, so the assertions do not depend on the listing's order.
    val listing = NioFsApi.listDirectory(ProtocolPath.fromNioPath(dir), true).unwrap().sortedBy { it.name }
    assertEquals(listOf("a.txt" to false, "sub" to true), listing.map { it.name to it.isDirectory })
    assertEquals(3L, listing.first().attributes!!.length)
    Files.createSymbolicLink(dir.resolve("link"), dir.resolve("sub"))
    // A link to a folder is not followed: it is listed as not being a directory.
    assertEquals(false, NioFsApi.listDirectory(ProtocolPath.fromNioPath(dir), false).unwrap().single { it.name == "link" }.isDirectory)
  }

  @Test
  fun `a link's relative target is read against the link's folder`() = runBlocking {
    Files.createDirectory(dir.resolve("sub"))
    Files.createSymbolicLink(dir.resolve("sub/link"), Path.of("target.txt"))
    // The relative target resolves against sub, the link's folder, even though target.txt does not
    // exist.
    assertEquals(path("sub/target.txt"), NioFsApi.readSymlink(path("sub/link")).unwrap())
  }
}
