// Stands in for the IDE platform: the registration of one extension; it creates the extension once, on first use.
package com.intellij.openapi.extensions.impl

import com.intellij.openapi.components.ComponentManager

abstract class ExtensionComponentAdapter(val implementationClassName: String) {
  private var instance: Any? = null

  @Suppress("UNCHECKED_CAST")
  @Synchronized
  fun <T : Any> createInstance(componentManager: ComponentManager): T? =
    (instance ?: create(componentManager)?.also { instance = it }) as T?

  protected abstract fun create(componentManager: ComponentManager): Any?
}
