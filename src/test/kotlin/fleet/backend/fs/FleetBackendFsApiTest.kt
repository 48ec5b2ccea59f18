/*
 * Checks the backend's file api on a Linux protocol path that the test never creates on disk, plus
 * one copy from a real temporary folder. The tests create files through the api and then read,
 * list or delete them. They also hit the cases where the api must fail, unwrapping results or
 * checking them for failure.
 */
package fleet.backend.fs

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import fleet.api.HostId
import fleet.api.IOError
import fleet.api.OpenMode
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.api.RpcResult
import fleet.api.createFile
import fleet.api.readFileAndUnwrap
import fleet.api.unwrap
import fleet.util.UID
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class FleetBackendFsApiTest {
  /**
   * Built with random ids, once for each test instance.
   */
  private val api = FleetBackendFsApi(UID.random(), HostId(UID.random()))
  private val dir = ProtocolPath.of("/imaginary/dir", Os.Linux)

  @BeforeEach
  fun setUp() {
    ApplicationManager.setApplication(Application())
  }

  @Test
  fun `lists and reads a light virtual file, its bytes as written`() = runBlocking {
    api.createFile(dir.child("a.txt"), "hello".toByteArray()).unwrap()

    // With true, the entries carry attributes: here a length of 5, for the five bytes of hello.
    val listing = api.listDirectory(dir, true).unwrap()
    assertEquals(listOf("a.txt"), listing.map { it.name })
    assertEquals(5L, listing.single().attributes!!.length)
    // The parent lists dir, although the test created only the file inside it.
    assertEquals(listOf("dir"), api.listDirectory(dir.parent()!!, false).unwrap().map { it.name })
    assertEquals("hello", String(readFileAndUnwrap(api, dir.child("a.txt"))))
    // Bytes that are not valid UTF-8 must come back unchanged, so the content is kept as bytes,
    // not as text.
    val notUtf8 = byteArrayOf(-1, 0, -61)
    api.createFile(dir.child("b.bin"), notUtf8).unwrap()
    assertArrayEquals(notUtf8, readFileAndUnwrap(api, dir.child("b.bin")))
  }

  @Test
  fun `a missing file is not found, an existing one is not created again`() = runBlocking {
    // Unwrapping the failed read of a missing file throws NoSuchFileException.
    assertThrows<NoSuchFileException> { runBlocking { readFileAndUnwrap(api, dir.child("missing")) } }
    api.createFile(dir.child("a.txt"), "1".toByteArray()).unwrap()
    // A second create fails with FileAlreadyExists naming the path, and the first content stays,
    // as the next read shows.
    assertTrue(api.createFile(dir.child("a.txt"), "2".toByteArray()) == RpcResult.failure<Unit, IOError>(IOError.FileAlreadyExists("${dir.child("a.txt")}")))
    assertEquals("1", String(readFileAndUnwrap(api, dir.child("a.txt"))))
  }

  @Test
  fun `a directory with files is deleted only recursively`() = runBlocking {
    api.createFile(dir.child("a.txt"), "1".toByteArray()).unwrap()
    // A non-recursive delete of a folder that holds a file fails. The recursive delete removes it,
    // so listing it fails afterwards.
    assertTrue(api.delete(dir, recursive = false).isFailure())
    api.delete(dir, recursive = true).unwrap()
    assertTrue(api.listDirectory(dir, false).isFailure())
  }

  @Test
  fun `a folder of the platform is copied with its files and empty folders, and its file is not moved away`(@TempDir disk: Path) = runBlocking {
    Files.createDirectories(disk.resolve("src/empty"))
    Files.write(disk.resolve("src/a.txt"), byteArrayOf('a'.code.toByte(), -1))
    val source = ProtocolPath.fromNioPath(disk.resolve("src"))
    // Copies a folder on disk into the api's directory, keeping the empty folder and the file's
    // raw bytes.
    api.copyDirectory(source, dir).unwrap()
    assertEquals(listOf("a.txt" to false, "empty" to true), api.listDirectory(dir, false).unwrap().map { it.name to it.isDirectory })
    assertArrayEquals(byteArrayOf('a'.code.toByte(), -1), readFileAndUnwrap(api, dir.child("a.txt")))
    // A move from the disk into the api fails and leaves the source file where it was.
    assertTrue(api.moveFile(source.child("a.txt"), dir.child("b.txt"), OpenMode.Create).isFailure())
    assertTrue(Files.exists(disk.resolve("src/a.txt")))
  }
}
