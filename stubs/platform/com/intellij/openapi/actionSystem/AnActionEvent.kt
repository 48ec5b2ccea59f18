// Stands in for the IDE platform: an action's invocation, with the context it is invoked in.
package com.intellij.openapi.actionSystem

class AnActionEvent(val dataContext: DataContext, val place: String)

fun interface DataContext {
  fun getData(dataId: String): Any?
}
