// Stands in for the IDE platform: a popup step over the nodes of a tree.
package com.intellij.openapi.ui.popup;

public interface TreePopupStep<T> extends PopupStep<T> {
  String getTextFor(T value);
}
