// Stands in for the IDE platform: an action's invocation, with the context it is invoked in.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project

class AnActionEvent(val dataContext: DataContext, val place: String) {
  val project: Project? get() = CommonDataKeys.PROJECT.getData(dataContext)

  companion object {
    @JvmStatic
    fun createFromDataContext(place: String, presentation: Any?, dataContext: DataContext): AnActionEvent = AnActionEvent(dataContext, place)
  }
}

fun interface DataContext {
  fun getData(dataId: String): Any?
}
