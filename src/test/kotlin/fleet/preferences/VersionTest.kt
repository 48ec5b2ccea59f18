/*
 * Checks parseFleetMajorVersion and the ordering of FleetMajorVersion. "1.42.7" keeps only 1 and
 * 42, and "1.2-beta" becomes the snapshot, which ranks above any numbered version. Parts compare
 * as numbers, so 1.10 is above 1.9.
 */
package fleet.preferences

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class VersionTest {
  @Test
  fun `the major version is the first two numbers, anything else a snapshot above all`() {
    assertEquals(FleetMajorVersion(1, 42), parseFleetMajorVersion("1.42.7"))
    assertEquals("SNAPSHOT", parseFleetMajorVersion("1.2-beta").toString())
    assertTrue(FleetMajorVersion.Snapshot > FleetMajorVersion(Int.MAX_VALUE, 0))
    assertTrue(FleetMajorVersion(1, 10) > FleetMajorVersion(1, 9))
  }
}
