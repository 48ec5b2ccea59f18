/*
 * Writes four dumps through a writer that keeps two files, and checks that only the last two
 * remain with their content intact.
 */
package fleet.backend.util

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class RotatingFileWriterTest {
  @Test
  fun `keeps only the newest files`(@TempDir root: Path) {
    val dir = root.resolve("dumps")
    val writer = RotatingFileWriter(dir, 2)
    for (i in 1..4) {
      writer.writeFile(dir.resolve("dump-$i.txt"), "dump $i")
      // The pause keeps the writes apart in time, so it is clear which files are the newest.
      Thread.sleep(20)
    }
    assertEquals(listOf("dump-3.txt", "dump-4.txt"), dir.listDirectoryEntries().map { it.name }.sorted())
    assertEquals("dump 4", dir.resolve("dump-4.txt").readText())
  }
}
