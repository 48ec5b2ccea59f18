package fleet.backend.ui

import fleet.api.codeinsight.ProtocolIcon
import javax.swing.Icon

/** The icon as the first registered converter that knows it gives it, or null. */
fun Icon?.toProtocolIcon(): ProtocolIcon? {
  if (this == null) return null
  return IconConverter.EP.extensionList.firstNotNullOfOrNull { it.mapIcon(this) }
}
