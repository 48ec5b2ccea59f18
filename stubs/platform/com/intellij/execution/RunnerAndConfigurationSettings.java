// Stands in for the IDE platform: a run configuration as the run manager keeps it, with its name.
package com.intellij.execution;

import com.intellij.execution.configurations.RunConfiguration;

public interface RunnerAndConfigurationSettings {
  String getName();

  void setName(String name);

  RunConfiguration getConfiguration();
}
