// Stands in for the IDE platform: the keys of an action's context data.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project

class DataKey<T> private constructor(val name: String) {
  fun `is`(dataId: String): Boolean = dataId == name

  fun getData(dataContext: DataContext): T? = @Suppress("UNCHECKED_CAST") (dataContext.getData(name) as T?)

  companion object {
    @JvmStatic
    fun <T> create(name: String): DataKey<T> = DataKey(name)
  }
}

object CommonDataKeys {
  @JvmField
  val PROJECT: DataKey<Project> = DataKey.create("project")
}
