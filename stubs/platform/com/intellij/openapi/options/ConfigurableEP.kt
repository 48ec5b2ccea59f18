// Stands in for the IDE platform: the registration of a settings page at com.intellij.applicationConfigurable.
package com.intellij.openapi.options

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName

class ConfigurableEP {
  @JvmField
  var id: String? = null

  @JvmField
  var instance: String? = null

  @JvmField
  var parentId: String? = null

  @JvmField
  var displayName: String? = null

  fun createConfigurable(): Configurable? = instance?.let { ApplicationManager.getApplication().instantiate(it) as? Configurable }

  companion object {
    @JvmField
    val APPLICATION_CONFIGURABLE: ExtensionPointName<ConfigurableEP> = ExtensionPointName.create("com.intellij.applicationConfigurable")
  }
}
