// Stands in for the IDE platform: a task that runs before a run configuration (for example a build).
package com.intellij.execution;

public abstract class BeforeRunTask<T extends BeforeRunTask<?>> {
  private boolean enabled = true;

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
}
