package fleet.backend.fs

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.ProtocolPath
import fleet.backend.DiffCollector
import fleet.util.UID
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class DryRunTest {
  @TempDir
  lateinit var dir: Path

  @BeforeEach
  fun setUp() {
    ApplicationManager.setApplication(Application())
  }

  private val hostId = HostId(UID.random())

  @Test
  fun `a dry run records writes in its DiffCollector and leaves the disk alone`() {
    FleetRoutingFileSystemProvider.initialize(FileSystems.getDefault().provider())
    val fsdDir = FleetRoutingFileSystemProvider.current.getPath("/fsd:$hostId:${dir.toString().replace('\\', '/')}")
    Files.writeString(dir.resolve("a.txt"), "disk")
    val collector = DiffCollector()
    val session = Disposer.newDisposable()
    CodeChangeGuard.dryRun(collector, session)
    try {
      Files.writeString(fsdDir.resolve("a.txt"), "changed")
      Files.delete(fsdDir.resolve("a.txt"))
      Files.writeString(fsdDir.resolve("b.txt"), "new")
      assertEquals("new", Files.readString(fsdDir.resolve("b.txt")))
    }
    finally {
      Disposer.dispose(session)
    }
    val address = { name: String -> FileAddress(hostId, ProtocolPath.fromNioPath(dir.resolve(name))) }
    assertEquals("new", collector.addedFiles[address("b.txt")].toString())
    assertTrue(address("a.txt") in collector.deletedFiles)
    assertEquals("disk", Files.readString(dir.resolve("a.txt")))
    assertTrue(Files.notExists(dir.resolve("b.txt")))
    assertNull(CodeChangeGuard.dryRunSession.get())
  }

  @Test
  fun `nested dry runs end with the outermost, and a second collector is refused`() {
    val collector = DiffCollector()
    val outer = Disposer.newDisposable()
    val inner = Disposer.newDisposable()
    CodeChangeGuard.dryRun(collector, outer)
    CodeChangeGuard.dryRun(collector, inner)
    assertThrows<IllegalStateException> { CodeChangeGuard.dryRun(DiffCollector(), Disposer.newDisposable()) }
    Disposer.dispose(inner)
    assertEquals(collector, CodeChangeGuard.dryRunSession.get()?.diffCollector)
    Disposer.dispose(outer)
    assertNull(CodeChangeGuard.dryRunSession.get())
  }
}
