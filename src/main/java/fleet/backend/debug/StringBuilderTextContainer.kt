package fleet.backend.debug

import com.intellij.ui.ColoredTextContainer
import com.intellij.ui.SimpleTextAttributes

/**
 * Implementation of [ColoredTextContainer] that writes into a [StringBuilder].
 */
class StringBuilderTextContainer(private val stringBuilder: StringBuilder) : ColoredTextContainer {
  /**
   * Text attributes are ignored; only the plain fragment text is kept.
   */
  override fun append(fragment: String, attributes: SimpleTextAttributes) {
    stringBuilder.append(fragment)
  }
}
