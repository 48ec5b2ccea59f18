// Stands in for the IDE platform: one step of a popup: its title, the choice of a value and its cancelling.
package com.intellij.openapi.ui.popup;

public interface PopupStep<T> {
  PopupStep<?> FINAL_CHOICE = null;

  String getTitle();

  PopupStep<?> onChosen(T selectedValue, boolean finalChoice);

  void canceled();

  default Runnable getFinalRunnable() {
    return null;
  }

  default int getDefaultOptionIndex() {
    return 0;
  }
}
