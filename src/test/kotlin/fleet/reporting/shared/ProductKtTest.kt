package fleet.reporting.shared

import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ProductKtTest {
  @Test
  fun `loading the product file runs the update site after the guard site returns false`() {
    // the update site's default does nothing, so the product stays inactive
    assertTrue(isInactive())
    assertNotNull(LinkageCell.cells.get(0)?.get())
    assertNotNull(LinkageCell.cells.get(2)?.get())
  }
}
