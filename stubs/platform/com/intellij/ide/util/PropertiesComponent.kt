// Stands in for the IDE platform: the application's named values.
package com.intellij.ide.util

import com.intellij.openapi.application.ApplicationManager
import java.util.concurrent.ConcurrentHashMap

class PropertiesComponent {
  /**
   * Values live only in this map, unlike the platform, which persists them.
   */
  private val values = ConcurrentHashMap<String, String>()

  fun setValue(name: String, value: Boolean) {
    values[name] = value.toString()
  }

  fun setValue(name: String, value: String?) {
    if (value == null) values.remove(name) else values[name] = value
  }

  fun getValue(name: String): String? = values[name]

  fun getBoolean(name: String): Boolean = values[name].toBoolean()

  companion object {
    @JvmStatic
    fun getInstance(): PropertiesComponent = ApplicationManager.getApplication().getService(PropertiesComponent::class.java)
  }
}
