package fleet.backend.fs

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import fleet.api.HostId
import fleet.util.UID
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class FSDNioFileSystemTest {
  @TempDir
  lateinit var dir: Path

  private lateinit var fsdDir: Path

  @BeforeEach
  fun setUp() {
    ApplicationManager.setApplication(Application())
    FleetRoutingFileSystemProvider.initialize(FileSystems.getDefault().provider())
    fsdDir = FleetRoutingFileSystemProvider.current.getPath("/fsd:${HostId(UID.random())}:${dir.toString().replace('\\', '/')}")
  }

  @Test
  fun `lists, reads, writes back on close, moves and deletes`() {
    Files.writeString(dir.resolve("a.txt"), "disk")
    val a = fsdDir.resolve("a.txt")
    assertTrue(a is FsdNioPath)
    assertEquals(listOf("a.txt"), Files.newDirectoryStream(fsdDir).use { s -> s.map { it.fileName.toString() } })
    assertEquals("disk", Files.readString(a))

    Files.writeString(fsdDir.resolve("b.txt"), "written")
    assertEquals("written", Files.readString(dir.resolve("b.txt")))

    Files.move(fsdDir.resolve("b.txt"), fsdDir.resolve("c.txt"))
    assertEquals("written", Files.readString(dir.resolve("c.txt")))
    assertFalse(Files.exists(fsdDir.resolve("b.txt")))

    Files.delete(fsdDir.resolve("c.txt"))
    assertFalse(Files.exists(dir.resolve("c.txt")))
    assertEquals(listOf("a.txt"), Files.newDirectoryStream(fsdDir).use { s -> s.map { it.fileName.toString() } })
  }

  @Test
  fun `a shorter content leaves no tail of the old one, an appended one keeps it`() {
    Files.writeString(dir.resolve("a.txt"), "a long content")
    Files.writeString(fsdDir.resolve("a.txt"), "short")
    assertEquals("short", Files.readString(dir.resolve("a.txt")))
    Files.writeString(fsdDir.resolve("a.txt"), "+", StandardOpenOption.APPEND)
    assertEquals("short+", Files.readString(dir.resolve("a.txt")))
  }

  @Test
  fun `a channel opened to delete on close deletes the file`() {
    Files.writeString(dir.resolve("a.txt"), "x")
    Files.newByteChannel(fsdDir.resolve("a.txt"), StandardOpenOption.READ, StandardOpenOption.DELETE_ON_CLOSE).close()
    assertFalse(Files.exists(dir.resolve("a.txt")))
  }

  @Test
  fun `paths of the fsd file system resolve and relativize by names`() {
    val c = fsdDir.resolve("a/b/../c")
    assertEquals(fsdDir.resolve("a/c"), c.normalize())
    assertEquals("a/c", fsdDir.relativize(c.normalize()).toString())
    assertTrue(c.startsWith(fsdDir))
    assertEquals(fsdDir, FleetRoutingFileSystemProvider.current.getPath(fsdDir.toString()))
  }
}
