// Stands in for the IDE platform: the run configuration for a place in the code: the one that the producers of
// `com.intellij.runConfigurationProducer` make for it, or an existing configuration that one of them made for it.
package com.intellij.execution.actions

import com.intellij.execution.Location
import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.extensions.ExtensionPointName

class ConfigurationContext private constructor(val location: Location<*>?) {
  /** Made once, by the first producer that knows the place. */
  val configuration: RunnerAndConfigurationSettings? by lazy {
    location?.let { RunConfigurationProducer.EP.extensionList.firstNotNullOfOrNull { it.createConfigurationFromContext(this) } }
  }

  fun findExisting(): RunnerAndConfigurationSettings? {
    val project = location?.project ?: return null
    return RunManager.getInstance(project).allSettings.firstOrNull { settings ->
      RunConfigurationProducer.EP.extensionList.any { it.isConfigurationFromContext(settings.configuration, this) }
    }
  }

  companion object {
    @JvmStatic
    fun getFromContext(dataContext: DataContext, place: String): ConfigurationContext =
      ConfigurationContext(Location.DATA_KEY.getData(dataContext))
  }
}

/** Makes run configurations of one kind for places in the code. */
interface RunConfigurationProducer {
  fun createConfigurationFromContext(context: ConfigurationContext): RunnerAndConfigurationSettings?

  fun isConfigurationFromContext(configuration: RunConfiguration, context: ConfigurationContext): Boolean

  companion object {
    val EP: ExtensionPointName<RunConfigurationProducer> = ExtensionPointName.create("com.intellij.runConfigurationProducer")
  }
}
