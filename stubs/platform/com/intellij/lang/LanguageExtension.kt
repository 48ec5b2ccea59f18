// Stands in for the IDE platform: an extension point whose extensions are registered per language.
package com.intellij.lang

import com.intellij.openapi.extensions.ExtensionPointName

open class LanguageExtension<T>(private val epName: String) {
  private val point: ExtensionPointName<LanguageExtensionPoint<T>> = ExtensionPointName.create(epName)

  /** The extensions for [language], then those for any language. */
  fun allForLanguage(language: Language): List<T> =
    point.extensionList.filter { it.language == language.id || it.language == Language.ANY.id }
      .sortedBy { if (it.language == language.id) 0 else 1 }.map { it.getInstance() }

  fun forLanguage(language: Language): T? = allForLanguage(language).firstOrNull()

  override fun toString() = epName
}
