// Stands in for the IDE platform: an extension registered for a language (its language attribute is the language's id).
package com.intellij.lang

import com.intellij.util.KeyedLazyInstanceEP

open class LanguageExtensionPoint<T> : KeyedLazyInstanceEP<T>() {
  @JvmField
  var language: String? = null
}
