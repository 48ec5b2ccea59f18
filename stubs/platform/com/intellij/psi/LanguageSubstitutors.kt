// Stands in for the IDE platform: the language substitutors by language.
package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.lang.LanguageExtensionPoint
import com.intellij.openapi.extensions.ExtensionPointName

class LanguageSubstitutors private constructor() {
  fun forKey(language: Language): List<LanguageSubstitutor> =
    EP_NAME.extensionList.filter { it.language == language.id }.map { it.getInstance() }

  companion object {
    private val EP_NAME = ExtensionPointName.create<LanguageExtensionPoint<LanguageSubstitutor>>("com.intellij.lang.substitutor")
    private val instance = LanguageSubstitutors()

    @JvmStatic
    fun getInstance(): LanguageSubstitutors = instance
  }
}
