// Stands in for the IDE platform: renders a value's presentation into colored text.
package com.intellij.xdebugger.impl.ui.tree.nodes

import com.intellij.ui.ColoredTextContainer
import com.intellij.ui.SimpleTextAttributes
import com.intellij.xdebugger.frame.presentation.XValuePresentation

class XValueTextRendererImpl(private val text: ColoredTextContainer) : XValuePresentation.XValueTextRenderer {
  override fun renderValue(value: String) = text.append(value, SimpleTextAttributes.REGULAR_ATTRIBUTES)

  override fun renderError(error: String) = text.append(error, SimpleTextAttributes.ERROR_ATTRIBUTES)
}
