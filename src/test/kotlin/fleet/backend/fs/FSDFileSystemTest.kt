/*
 * Exercises the fsd virtual file system and its path helpers on a temporary directory, served as
 * the files of a randomly chosen host. Each test installs a fresh platform application first. The
 * first test takes one file through lookup, reading, saving, renaming, creating a sibling, copying
 * and deleting, and checks the disk after each step. The watcher tests poll through eventually
 * until the reloaded document or the started watch shows up. The last test pins how virtual file
 * paths and file addresses convert into each other.
 */
package fleet.backend.fs

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.local.FileWatcherNotificationSink
import com.intellij.openapi.vfs.local.PluggableFileWatcher
import com.intellij.openapi.vfs.newvfs.ManagingFS
import fleet.api.FileAddress
import fleet.api.FsEvent
import fleet.api.HostId
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.backend.workspace.FleetConnection
import fleet.backend.workspace.globalFleetConnection
import host.PluginDescriptorLoader
import kotlinx.coroutines.channels.SendChannel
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
    // Each test starts from a new application rather than one set by an earlier test.
    ApplicationManager.setApplication(Application())
  }

  /**
   * JUnit makes a new instance for each test, so each test sees its own random host id.
   */
  private val hostId = HostId(UID.random())

  @Test
  fun `serves the files of a host through its FsApi`() {
    Files.createDirectory(dir.resolve("sub"))
    Files.writeString(dir.resolve("sub/a.txt"), "disk")
    val fs = FSDFileSystem()
    // The root is found by the virtual path of the temporary directory's address on that host. The
    // directory holds only sub, which the single() calls below rely on.
    val root = fs.findFileByPath(toVirtualFilePath(FileAddress(hostId, ProtocolPath.fromNioPath(dir))))!!
    val sub = root.children.single()
    val a = sub.children.single()
    assertEquals("a.txt", a.name)
    // Looking the file up again by its own path yields the very same instance.
    assertSame(a, fs.findFileByPath(a.path))
    assertEquals("disk", String(a.contentsToByteArray()))
    assertEquals("disk", a.inputStream.readAllBytes().decodeToString())

    // Saving, renaming, creating, copying and deleting through the virtual file each reach the
    // disk at once, as the reads of the real files show.
    a.setBinaryContent("saved".toByteArray())
    assertEquals("saved", Files.readString(dir.resolve("sub/a.txt")))
    // a still stands for the renamed file, so the copy and the delete below act on b.txt.
    a.rename(this, "b.txt")
    assertEquals("saved", Files.readString(dir.resolve("sub/b.txt")))
    fs.createChildFile(this, sub, "c.txt")
    // The new child is listed after b.txt with no refresh in between.
    assertEquals(listOf("b.txt", "c.txt"), sub.children.map { it.name })
    fs.copyFile(this, a, sub, "copy.txt")
    assertEquals(listOf("saved", "saved"), listOf("sub/b.txt", "sub/copy.txt").map { Files.readString(dir.resolve(it)) })
    a.delete(this)
    assertFalse(Files.exists(dir.resolve("sub/b.txt")))
    // After the delete the virtual file is invalid, not just gone from the disk.
    assertFalse(a.isValid)
  }

  @Test
  fun `a file that its host reports changed, then changed again, is reloaded each time`() {
    // Loads the plugin descriptors that supply the document manager and the watcher used below.
    PluginDescriptorLoader(ApplicationManager.getApplication()).loadAll()
    val fs = FSDFileSystem()
    Files.writeString(dir.resolve("a.txt"), "one")
    val a = fs.findFileByPath(toVirtualFilePath(FileAddress(hostId, ProtocolPath.fromNioPath(dir.resolve("a.txt")))))!!
    val document = FileDocumentManager.getInstance().getDocument(a)!!
    for (text in listOf("two", "three")) {
      Files.writeString(dir.resolve("a.txt"), text)
      // Reporting the path dirty through the watcher's sink is what makes the document reload. The
      // loop does this twice to show that a second change is picked up as well.
      FSDFileWatcher.instance.notificationSink.notifyDirtyPath(a.path)
      // takeIf yields null until the document shows the new text, which keeps eventually polling.
      // Once its time runs out, the null fails the assertion.
      assertEquals(text, eventually { document.text.takeIf { it == text } })
    }
  }

  @Test
  fun `a root of another host is no longer being set once its watch has started`() {
    // A watcher whose watch reports success at once and sends no event.
    val watcher = object : FSDFileWatcher() {
      override suspend fun watch(fleetConnection: FleetConnection, fileAddress: FileAddress, recursive: Boolean, sendChannel: SendChannel<FsEvent>) = true
    }
    // A sink that ignores every notification.
    val sink = object : FileWatcherNotificationSink {
      override fun notifyManualWatchRoots(watcher: PluggableFileWatcher, roots: Collection<String>) {}
      override fun notifyDirtyPath(path: String) {}
      override fun notifyDirtyDirectory(path: String) {}
      override fun notifyPathCreatedOrDeleted(path: String) {}
      override fun notifyDirtyPathRecursive(path: String) {}
    }
    watcher.initialize(ManagingFS(), sink)
    watcher.setWatchRoots(listOf(toVirtualFilePath(FileAddress(hostId, ProtocolPath.fromNioPath(dir)))), emptyList())
    // isSettingRoots must turn false once the watch has started. takeIf turns a value that is
    // still true into null, so eventually keeps polling.
    assertEquals(false, eventually { watcher.isSettingRoots().takeIf { !it } })
  }

  /** The value once [probe] gives one, within ten seconds; else null. */
  private fun <T : Any> eventually(probe: () -> T?): T? =
    (1..500).firstNotNullOfOrNull { probe() ?: run { Thread.sleep(20); null } }

  @Test
  fun `platform paths name the files of hosts`() {
    val address = FileAddress(hostId, ProtocolPath.of("/a/b", Os.Linux))
    // After the fsd marker and the host id comes the path on that host.
    assertEquals(address, FileAddress.fromVirtualFilePath("/fsd:$hostId:/a/b"))
    // A drive letter after the host id gives a Windows path, with the slash turned into a
    // backslash.
    assertEquals(FileAddress(hostId, ProtocolPath.of("C:\\x", Os.Windows)), FileAddress.fromVirtualFilePath("/fsd:$hostId:C:/x"))
    // with the fsd flag off, a local path is a file of the backend's own host
    assertEquals(FileAddress(globalFleetConnection.backendHostId, address.path), FileAddress.fromVirtualFilePath("/a/b"))
    // The host id is not part of the produced path here, so the address comes back as the bare
    // /a/b.
    assertEquals("/a/b", toVirtualFilePath(address))
    // A path that does not start with a slash gives no file address.
    assertNull(FileAddress.fromVirtualFilePath("relative/path"))
    assertEquals("/a/b", convertVirtualFilePathToPathOnRemote("/fsd:$hostId:/a/b"))
  }
}
