// Stands in for the IDE platform: named text attributes (a key of the color scheme), and the default keys of languages.
package com.intellij.openapi.editor.colors

class TextAttributesKey private constructor(val externalName: String, val fallbackAttributeKey: TextAttributesKey?) {
  override fun toString() = externalName

  companion object {
    private val keys = java.util.concurrent.ConcurrentHashMap<String, TextAttributesKey>()

    @JvmStatic
    fun createTextAttributesKey(name: String, fallback: TextAttributesKey? = null): TextAttributesKey =
      keys.computeIfAbsent(name) { TextAttributesKey(name, fallback) }
  }
}

object DefaultLanguageHighlighterColors {
  @JvmField val KEYWORD = TextAttributesKey.createTextAttributesKey("DEFAULT_KEYWORD")
  @JvmField val STRING = TextAttributesKey.createTextAttributesKey("DEFAULT_STRING")
  @JvmField val NUMBER = TextAttributesKey.createTextAttributesKey("DEFAULT_NUMBER")
  @JvmField val LINE_COMMENT = TextAttributesKey.createTextAttributesKey("DEFAULT_LINE_COMMENT")
  @JvmField val IDENTIFIER = TextAttributesKey.createTextAttributesKey("DEFAULT_IDENTIFIER")
}

object CodeInsightColors {
  @JvmField val WARNINGS_ATTRIBUTES = TextAttributesKey.createTextAttributesKey("WARNING_ATTRIBUTES")
  @JvmField val ERRORS_ATTRIBUTES = TextAttributesKey.createTextAttributesKey("ERRORS_ATTRIBUTES")
}
