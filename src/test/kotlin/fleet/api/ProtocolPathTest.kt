/*
 * Tests ProtocolPath parsing and normalization for each OS, and how a FileAddress, a host id
 * together with a path, relates to sets of root addresses. The helpers build Linux paths and
 * addresses on the "host" id by default, so an address on "other" never matches them, even when
 * the paths are equal.
 */
package fleet.api

import fleet.util.UID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.nio.file.Paths

class ProtocolPathTest {
  private val host = HostId(UID("host"))
  private val other = HostId(UID("other"))
  private fun unix(path: String) = ProtocolPath.of(path, Os.Linux)
  private fun address(path: String, hostId: HostId = host) = FileAddress(hostId, unix(path))

  @Test
  fun `paths are parsed in the host's form and normalized`() {
    // "." is dropped, ".." removes the component before it, and the trailing slash adds nothing.
    assertEquals(listOf("a", "c"), unix("/a/./b/../c/").components)
    assertEquals("/a/c", unix("/a/./b/../c/").toString())
    // On Windows both separators are accepted, the drive becomes the root, and toString uses
    // backslashes.
    val windows = ProtocolPath.of("C:\\Users/me\\x", Os.Windows)
    assertEquals(ProtocolPath(Root.Windows("C:"), listOf("Users", "me", "x")), windows)
    assertEquals("C:\\Users\\me\\x", windows.toString())
    assertThrows<IllegalArgumentException> { unix("relative/path") }
    assertEquals(unix("/a/b/d"), unix("/a/b").resolveChild("c/../d"))
    assertEquals(unix("/tmp/x"), ProtocolPath.fromNioPath(Paths.get("/tmp/./x")))
  }

  @Test
  fun `relative segments exist only below the root`() {
    assertEquals(listOf("b", "c"), unix("/a/b/c").relativeSegmentsTo(unix("/a")))
    assertEquals(emptyList<String>(), unix("/a").relativeSegmentsTo(unix("/a")))
    // /ab is not below /a: components are compared whole, not as string prefixes.
    assertNull(unix("/ab").relativeSegmentsTo(unix("/a")))
    assertNull(unix("/a").relativeSegmentsTo(unix("/a/b")))
    assertNull(unix("/").parent())
    assertEquals("/", unix("/").name)
  }

  @Test
  fun `an address is relative to the outermost root of its host that holds it`() {
    val file = address("/w/p/src/Main.kt")
    // Among the roots on the same host that hold the file, /w is the outermost and is chosen; /w
    // on the other host is ignored.
    val roots = listOf(address("/w/p"), address("/w", other), address("/w"), address("/w/p/src/Main.kt"))
    assertEquals(address("/w") to listOf("p", "src", "Main.kt"), file.relativePath(roots))
    // A root equal to the file itself does not count for relativePath, whereas
    // maybeEmptyRelativePath accepts it with no segments.
    assertNull(file.relativePath(listOf(address("/w/p/src/Main.kt"), address("/x"))))
    assertEquals(address("/w/p/src/Main.kt") to emptyList<String>(), file.maybeEmptyRelativePath(listOf(address("/w/p/src/Main.kt"))))
    assertNull(file.relativePath(address("/w", other)))
    assertTrue(file.startsWith(address("/w/p")))
    assertFalse(file.startsWith(address("/w/p", other)))
  }

  @Test
  fun `names, extensions and root directories of a set`() {
    val file = address("/w/p/Main.kt")
    assertEquals("kt", file.extension)
    assertEquals("", address("/w/Makefile").extension)
    // parents run from the nearest directory up to "/".
    assertEquals(listOf(address("/w/p"), address("/w"), address("/")), file.parents.toList())
    // /a/b is dropped because /a already contains it, while /c has no ancestor in the set.
    assertEquals(setOf(address("/a"), address("/c")), setOf(address("/a"), address("/a/b"), address("/c")).rootDirectories().toSet())
  }
}
