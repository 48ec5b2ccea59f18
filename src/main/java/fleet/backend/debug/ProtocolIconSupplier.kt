/*
 * Wraps a Swing icon as a supplier that converts it to a protocol icon on every call.
 */
package fleet.backend.debug

import fleet.api.codeinsight.ProtocolIcon
import fleet.backend.ui.toProtocolIcon
import javax.swing.Icon

internal class ProtocolIconSupplier(private val icon: Icon) : () -> ProtocolIcon? {
  override fun invoke(): ProtocolIcon? = icon.toProtocolIcon()
}
