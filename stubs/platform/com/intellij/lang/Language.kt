// Stands in for the IDE platform: a language: its id and media (mime) types. Each language registers itself when it is created.
package com.intellij.lang

import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.ConcurrentHashMap

abstract class Language protected constructor(val id: String, vararg val mimeTypes: String) : UserDataHolderBase() {
  init {
    registered.putIfAbsent(id, this)
  }

  open val displayName: String get() = id

  override fun toString() = "Language: $id"

  companion object {
    private val registered = ConcurrentHashMap<String, Language>()

    /** The language that stands for every language, where an extension applies to all. */
    @JvmField
    val ANY: Language = object : Language("any") {}

    @JvmStatic
    fun getRegisteredLanguages(): Collection<Language> = registered.values.filter { it !== ANY }

    @JvmStatic
    fun findLanguageByID(id: String?): Language? = id?.let { registered[it] }

    @JvmStatic
    fun findInstancesByMimeType(mimeType: String?): Collection<Language> =
      getRegisteredLanguages().filter { mimeType in it.mimeTypes }
  }
}
