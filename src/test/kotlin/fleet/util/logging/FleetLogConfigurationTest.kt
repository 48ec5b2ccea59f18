/*
 * Checks that fetchFromFiles reads the files named in the FILES_PROPERTY system property, joined
 * by the path separator, and merges them in order so that a later file's logger replaces an
 * earlier one of the same name. Broken and missing files are skipped, and when the only file named
 * is broken the result is null.
 */
package fleet.util.logging

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path
import kotlin.io.path.writeText

class FleetLogConfigurationTest {
  @Test
  fun `later files override earlier ones logger by logger, broken and missing files are skipped`(@TempDir dir: Path) {
    val first = dir.resolve("a.json").apply {
      writeText("""{"refreshTimeout": 10, "loggers": [{"loggerName": "x", "default": "INFO"}, {"loggerName": "y", "default": "DEBUG"}]}""")
    }
    val second = dir.resolve("b.json").apply {
      writeText("""{"loggers": [{"loggerName": "x", "perTarget": {"t": "TRACE"}}]}""")
    }
    val broken = dir.resolve("c.json").apply { writeText("{") }
    // Order matters here: b.json comes after a.json, so its x replaces a.json's x; the broken and
    // missing files come last.
    val files = listOf(first, second, broken, dir.resolve("missing.json")).joinToString(File.pathSeparator)
    System.setProperty(FleetLogConfiguration.FILES_PROPERTY, files)
    try {
      val config = FleetLogConfiguration.fetchFromFiles()!!
      // The timeout comes from a.json, because b.json sets none.
      assertEquals(10, config.refreshTimeout)
      // The y from a.json survives and keeps its place after x.
      assertEquals(listOf("x", "y"), config.loggers.map { it.loggerName })
      val x = config.loggers.first()
      // The x from b.json replaces a.json's x whole rather than field by field, so the INFO
      // default is gone and only the TRACE target remains.
      assertNull(x.default)
      assertEquals(FleetLogConfiguration.Level.TRACE, x.perTarget["t"])

      System.setProperty(FleetLogConfiguration.FILES_PROPERTY, broken.toString())
      assertNull(FleetLogConfiguration.fetchFromFiles())
    }
    finally {
      // The property is process-wide, so it is cleared even when an assertion fails, keeping these
      // paths out of other tests.
      System.clearProperty(FleetLogConfiguration.FILES_PROPERTY)
    }
  }
}
