// Stands in for the IDE platform: the typed keys of a data context, and the common ones.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

class DataKey<T>(val name: String) {
  fun getData(dataContext: DataContext): T? {
    @Suppress("UNCHECKED_CAST")
    return dataContext.getData(name) as T?
  }

  companion object {
    @JvmStatic
    fun <T> create(name: String): DataKey<T> = DataKey(name)
  }

  fun `is`(dataId: String): Boolean = dataId == name
}

object CommonDataKeys {
  @JvmField
  val PROJECT: DataKey<Project> = DataKey.create("project")
}

object PlatformCoreDataKeys {
  @JvmField
  val MODULE: DataKey<Module> = DataKey.create("module")
}

object ActionPlaces {
  const val UNKNOWN: String = "unknown"
}
