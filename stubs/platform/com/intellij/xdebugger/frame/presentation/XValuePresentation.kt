// Stands in for the IDE platform: how a value is shown: its type, separator and value text, rendered through a renderer.
package com.intellij.xdebugger.frame.presentation

abstract class XValuePresentation {
  open val type: String? get() = null

  open val separator: String get() = DEFAULT_SEPARATOR

  abstract fun renderValue(renderer: XValueTextRenderer)

  interface XValueTextRenderer {
    fun renderValue(value: String)

    fun renderStringValue(value: String) = renderValue("\"$value\"")

    fun renderNumericValue(value: String) = renderValue(value)

    fun renderKeywordValue(value: String) = renderValue(value)

    fun renderComment(comment: String) = renderValue(comment)

    fun renderError(error: String) = renderValue(error)
  }

  companion object {
    const val DEFAULT_SEPARATOR: String = " = "
  }
}

/** A value shown as plain text with its type. */
open class XRegularValuePresentation(private val value: String, override val type: String?, override val separator: String = DEFAULT_SEPARATOR) :
  XValuePresentation() {
  override fun renderValue(renderer: XValueTextRenderer) = renderer.renderValue(value)
}
