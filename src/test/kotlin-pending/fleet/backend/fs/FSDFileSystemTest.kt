package fleet.backend.fs

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.backend.workspace.globalFleetConnection
import fleet.util.UID
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class FSDFileSystemTest {
  @TempDir
  lateinit var dir: Path

  @BeforeEach
  fun setUp() {
    ApplicationManager.setApplication(Application())
  }

  private val hostId = HostId(UID.random())

  @Test
  fun `serves the files of a host through its FsApi`() {
    Files.createDirectory(dir.resolve("sub"))
    Files.writeString(dir.resolve("sub/a.txt"), "disk")
    val fs = FSDFileSystem()
    val root = fs.findFileByPath(toVirtualFilePath(FileAddress(hostId, ProtocolPath.fromNioPath(dir))))!!
    val sub = root.children.single()
    val a = sub.children.single()
    assertEquals("a.txt", a.name)
    assertSame(a, fs.findFileByPath(a.path))
    assertEquals("disk", String(a.contentsToByteArray()))
    assertEquals("disk", a.inputStream.readAllBytes().decodeToString())

    a.setBinaryContent("saved".toByteArray())
    assertEquals("saved", Files.readString(dir.resolve("sub/a.txt")))
    a.rename(this, "b.txt")
    assertEquals("saved", Files.readString(dir.resolve("sub/b.txt")))
    fs.createChildFile(this, sub, "c.txt")
    assertEquals(listOf("b.txt", "c.txt"), sub.children.map { it.name })
    a.delete(this)
    assertFalse(Files.exists(dir.resolve("sub/b.txt")))
    assertFalse(a.isValid)
  }

  @Test
  fun `platform paths name the files of hosts`() {
    val address = FileAddress(hostId, ProtocolPath.of("/a/b", Os.Linux))
    assertEquals(address, FileAddress.fromVirtualFilePath("/fsd:$hostId:/a/b"))
    assertEquals(FileAddress(hostId, ProtocolPath.of("C:\\x", Os.Windows)), FileAddress.fromVirtualFilePath("/fsd:$hostId:C:/x"))
    // with the fsd flag off, a local path is a file of the backend's own host
    assertEquals(FileAddress(globalFleetConnection.backendHostId, address.path), FileAddress.fromVirtualFilePath("/a/b"))
    assertEquals("/a/b", toVirtualFilePath(address))
    assertNull(FileAddress.fromVirtualFilePath("relative/path"))
    assertEquals("/a/b", convertVirtualFilePathToPathOnRemote("/fsd:$hostId:/a/b"))
  }
}
