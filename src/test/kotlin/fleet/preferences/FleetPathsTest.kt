/*
 * Checks FleetPaths on Linux with user.home pointed at a temp directory. The default directories
 * must sit under that home, and set system properties must take the place of the per-user caches
 * and code cache. A non-distribution run must fail with the repository lookup's error, and the
 * test JVM must yield no frontend executable. The companion swaps user.home for the whole class
 * and restores it afterwards, while withProperty sets a property only around one block.
 */
package fleet.preferences

import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class FleetPathsTest {
  companion object {
    private val savedHome = System.getProperty("user.home")
    private val home: Path = Files.createTempDirectory("home")

    @JvmStatic
    @BeforeAll
    fun setHome() {
      // Other systems skip the class, since the expected paths follow the Linux layout.
      assumeTrue(Os.CURRENT == Os.LINUX)
      System.setProperty("user.home", home.toString())
    }

    @JvmStatic
    @AfterAll
    fun restoreHome() {
      System.setProperty("user.home", savedHome)
    }
  }

  /**
   * The property is cleared afterwards rather than restored, so it must be unset before the call.
   */
  private fun <T> withProperty(name: String, value: String, body: () -> T): T {
    System.setProperty(name, value)
    try {
      return body()
    } finally {
      System.clearProperty(name)
    }
  }

  @Test
  fun `a distribution keeps its directories under the user's home`() {
    assertEquals(home.resolve(".local/state/JetBrains/Fleet/logs").toString(), FleetPaths.logsDirectoryPath)
    assertEquals(home.resolve(".cache/JetBrains/Fleet").toString(), FleetPaths.cachesDirectoryPath)
    assertEquals(home.resolve(".local/share/JetBrains/JetBrains/Fleet/code_cache"), FleetPaths.codeCachePath)
    assertEquals(home.resolve(".config/JetBrains/Fleet/themes"), FleetPaths.Frontend.editableThemesDirectory)
  }

  @Test
  fun `a set property takes the place of the per-user directory`() {
    // The expected cache base follows XDG_CACHE_HOME when it is set and not empty, and is
    // otherwise .cache under the temp home.
    val xdgCache = System.getenv("XDG_CACHE_HOME")?.takeIf { it.isNotEmpty() } ?: home.resolve(".cache").toString()
    assertEquals(Path.of(xdgCache, "JetBrains", "Fleet").toString(), CachesDirectoryPathInit())
    assertEquals("/tmp/caches", withProperty("fleet.app.caches.path", "/tmp/caches") { CachesDirectoryPathInit() })
    assertEquals(Path.of("/tmp/code"), withProperty("fleet.code.cache.path", "/tmp/code") { BundledCodeCachePathInit() })
  }

  @Test
  fun `running from sources outside a repository fails with the lookup's own error`() {
    // With distribution mode off, the code cache lookup must throw a RuntimeException that carries
    // the lookup's own message.
    val error = withProperty("fleet.distribution.mode", "false") {
      assertThrows<RuntimeException> { BundledCodeCachePathInit() }
    }
    assertEquals("Cannot find IntelliJ repository root", error.message)
  }

  @Test
  fun `the java launcher is not taken for the frontend executable`() {
    // The test runs on the java launcher, which must not count as the frontend executable.
    assertNull(FrontendExecutable())
  }
}
