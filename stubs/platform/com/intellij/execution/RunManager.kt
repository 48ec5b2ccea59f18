// Stands in for the IDE platform: the run configurations of a project (kept in memory) and the listener of their changes.
package com.intellij.execution

import com.intellij.execution.configurations.ConfigurationType
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import java.util.concurrent.CopyOnWriteArrayList

class RunManager(private val project: Project) {
  private val settings = CopyOnWriteArrayList<RunnerAndConfigurationSettings>()

  val allSettings: List<RunnerAndConfigurationSettings> get() = settings.toList()

  fun findConfigurationByName(name: String?): RunnerAndConfigurationSettings? = settings.firstOrNull { it.name == name }

  /** [name] itself when no configuration has it, else the first free `name (n)`. */
  fun suggestUniqueName(name: String, type: ConfigurationType?): String =
    generateSequence(1) { it + 1 }.map { if (it == 1) name else "$name ($it)" }.first { findConfigurationByName(it) == null }

  /**
   * Adding the same settings again lists them twice and fires runConfigurationAdded again, while
   * the platform's run manager keeps one entry and fires runConfigurationChanged.
   */
  fun addConfiguration(configuration: RunnerAndConfigurationSettings) {
    settings.add(configuration)
    project.messageBus.syncPublisher(RunManagerListener.TOPIC).runConfigurationAdded(configuration)
  }

  fun removeConfiguration(configuration: RunnerAndConfigurationSettings?) {
    if (configuration != null && settings.remove(configuration)) {
      project.messageBus.syncPublisher(RunManagerListener.TOPIC).runConfigurationRemoved(configuration)
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): RunManager = project.getService(RunManager::class.java)
  }
}

interface RunManagerListener {
  fun runConfigurationAdded(settings: RunnerAndConfigurationSettings) {}

  fun runConfigurationRemoved(settings: RunnerAndConfigurationSettings) {}

  fun runConfigurationChanged(settings: RunnerAndConfigurationSettings, existingId: String?) {
    runConfigurationChanged(settings)
  }

  fun runConfigurationChanged(settings: RunnerAndConfigurationSettings) {}

  fun beforeRunTasksChanged() {}

  fun stateLoaded(runManager: RunManager, isFirstLoadState: Boolean) {}

  companion object {
    @JvmField
    val TOPIC: Topic<RunManagerListener> = Topic("RunManager", RunManagerListener::class.java)
  }
}
