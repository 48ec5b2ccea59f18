// Stands in for the IDE platform: the manager of debug logging: a category (a logger name or its prefix) logs at the debug or the
// trace level.
package com.intellij.diagnostic

import com.intellij.openapi.application.ApplicationManager
import java.util.logging.Level
import java.util.logging.Logger

class DebugLogManager {
  enum class DebugLogLevel { DEBUG, TRACE }

  data class Category(val category: String, val level: DebugLogLevel)

  @Volatile
  var savedCategories: List<Category> = emptyList()
    private set

  /** The loggers given a level, held: java.util.logging keeps its loggers only weakly, and a collected one loses its level. */
  private val configured = mutableSetOf<Logger>()

  fun applyCategories(categories: List<Category>) {
    Logger.getLogger("").handlers.forEach { it.level = Level.ALL }
    for ((category, level) in categories) {
      val julLevel = if (level == DebugLogLevel.TRACE) Level.FINEST else Level.FINE
      for (name in listOf(category, "#$category")) configured += Logger.getLogger(name).apply { this.level = julLevel }
    }
  }

  fun saveCategories(categories: List<Category>) {
    savedCategories = categories
  }

  companion object {
    @JvmStatic
    fun getInstance(): DebugLogManager = ApplicationManager.getApplication().getService(DebugLogManager::class.java)
  }
}
