// Stands in for the IDE platform: what a run configuration runs, with the tasks that run before it.
package com.intellij.execution.configurations;

import com.intellij.execution.BeforeRunTask;
import com.intellij.openapi.project.Project;

import java.util.List;

public interface RunConfiguration {
  String getName();

  Project getProject();

  List<BeforeRunTask<?>> getBeforeRunTasks();
}
