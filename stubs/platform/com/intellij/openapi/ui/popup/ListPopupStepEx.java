// Stands in for the IDE platform: a list popup step whose values have tooltips.
package com.intellij.openapi.ui.popup;

public interface ListPopupStepEx<T> extends ListPopupStep<T> {
  String getTooltipTextFor(T value);
}
