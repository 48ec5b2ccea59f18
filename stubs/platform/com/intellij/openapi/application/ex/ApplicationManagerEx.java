// Stands in for the IDE platform: the application's switch that allows saving settings.
package com.intellij.openapi.application.ex;

public final class ApplicationManagerEx {
  private static final ApplicationEx APPLICATION = new ApplicationEx();

  public static ApplicationEx getApplicationEx() {
    return APPLICATION;
  }

  public static final class ApplicationEx {
    private volatile boolean saveAllowed = true;

    public boolean isSaveAllowed() {
      return saveAllowed;
    }

    public void setSaveAllowed(boolean value) {
      saveAllowed = value;
    }
  }
}
