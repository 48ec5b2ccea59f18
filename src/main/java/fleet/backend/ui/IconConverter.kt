package fleet.backend.ui

import com.intellij.openapi.extensions.ExtensionPointName

import fleet.api.codeinsight.ProtocolIcon

import javax.swing.Icon

/**
 * Converts icons to a serialized [ProtocolIcon] before they are sent to Fleet.
 * Implementations are registered through the [EP] extension point.
 */
interface IconConverter {
  /**
   * Extension point ID. Converters register under this exact name, so renaming it detaches every
   * existing registration.
   */
  companion object {
    val EP: ExtensionPointName<IconConverter> = ExtensionPointName.create("fleet.backend.ui.iconConverter")
  }

  /**
   * Return the ProtocolIcon if you can convert [icon] to it. Otherwise, return null.
   */
  fun mapIcon(icon: Icon?): ProtocolIcon?
}
