package com.jetbrains.clones.languagescope

import com.intellij.lang.Language
import com.intellij.lang.LanguageExtensionPoint
import com.intellij.openapi.extensions.ExtensionPointName

/**
 * The registration of a duplicate scope for a language (its id) at com.jetbrains.clones.duplicateScope.
 */
class DuplicateScopeExtension : LanguageExtensionPoint<DuplicateScope>() {
  companion object {
    private val EP_NAME = ExtensionPointName.create<DuplicateScopeExtension>("com.jetbrains.clones.duplicateScope")

    /** The scopes, one per language name. */
    fun findAllUniqueDuplicateScopes(): List<DuplicateScope> = EP_NAME.extensionList.map { it.getInstance() }.distinctBy { it.languageName }

    fun forLanguage(language: Language): DuplicateScope? = EP_NAME.extensionList.firstOrNull { it.language == language.id }?.getInstance()
  }
}
