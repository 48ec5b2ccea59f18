// Stands in for the IDE platform: the registry of internal switches, by key; a key that was never set is off.
package com.intellij.openapi.util.registry

import java.util.concurrent.ConcurrentHashMap

object Registry {
  private val values = ConcurrentHashMap<String, RegistryValue>()

  class RegistryValue(val key: String) {
    @Volatile
    private var value: String? = null

    fun setValue(value: Boolean) {
      this.value = value.toString()
    }

    fun asBoolean(): Boolean = value.toBoolean()

    fun asString(): String = value.orEmpty()
  }

  @JvmStatic
  fun get(key: String): RegistryValue = values.computeIfAbsent(key) { RegistryValue(it) }
}
