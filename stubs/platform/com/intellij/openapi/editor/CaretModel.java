// Stands in for the IDE platform: the carets of an editor; a headless editor has one.
package com.intellij.openapi.editor;

import org.jetbrains.annotations.NotNull;

public interface CaretModel {
  int getOffset();

  void moveToOffset(int offset);

  @NotNull Caret getCurrentCaret();
}
