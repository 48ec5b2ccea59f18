// Stands in for the IDE platform: a run configuration as the run manager keeps it, under a name of its own.
package com.intellij.execution.impl

import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.RunConfiguration

class RunnerAndConfigurationSettingsImpl(private val configuration: RunConfiguration, private var name: String = configuration.name) :
  RunnerAndConfigurationSettings {
  override fun getName(): String = name

  override fun setName(name: String) {
    this.name = name
  }

  override fun getConfiguration(): RunConfiguration = configuration

  override fun toString() = "RunnerAndConfigurationSettings($name)"
}
