// Stands in for the IDE platform: parameter info: the handlers of a language (its own, then its file's base language's).
package com.intellij.codeInsight.hint

import com.intellij.lang.Language
import com.intellij.lang.LanguageExtension
import com.intellij.lang.parameterInfo.ParameterInfoHandler
import com.intellij.openapi.project.Project

object ShowParameterInfoHandler {
  private val EP = LanguageExtension<ParameterInfoHandler<*, *>>("com.intellij.codeInsight.parameterInfo")

  @JvmStatic
  fun getHandlers(project: Project, vararg languages: Language): Array<ParameterInfoHandler<Any, Any>> =
    @Suppress("UNCHECKED_CAST")
    (languages.distinct().flatMap { EP.allForLanguage(it) }.distinct() as List<ParameterInfoHandler<Any, Any>>).toTypedArray()
}
