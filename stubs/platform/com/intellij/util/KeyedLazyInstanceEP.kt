// Stands in for the IDE platform: an extension bean with a key and the class that implements it, created on first use.
package com.intellij.util

import com.intellij.openapi.application.ApplicationManager

open class KeyedLazyInstanceEP<T> {
  @JvmField
  var key: String? = null

  @JvmField
  var implementationClass: String? = null

  private var instance: T? = null

  @Suppress("UNCHECKED_CAST")
  @Synchronized
  fun getInstance(): T =
    instance ?: (ApplicationManager.getApplication().instantiate(implementationClass!!) as T).also { instance = it }
}
