// Stands in for the IDE platform: the project-level topics.
package com.intellij

import com.intellij.openapi.roots.ModuleRootListener
import com.intellij.util.messages.Topic

object ProjectTopics {
  @JvmField
  val PROJECT_ROOTS: Topic<ModuleRootListener> = Topic("project root changes", ModuleRootListener::class.java)
}
