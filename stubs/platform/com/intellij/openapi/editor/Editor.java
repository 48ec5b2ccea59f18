// Stands in for the IDE platform: an editor of a document: its caret and its markup (highlighters). A Java interface, as
// the platform's, so that editors written in Kotlin override its getters as functions.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;
import javax.swing.JComponent;
import javax.swing.JPanel;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Editor extends UserDataHolder {
  @NotNull Document getDocument();

  @Nullable Project getProject();

  @NotNull CaretModel getCaretModel();

  @NotNull MarkupModel getMarkupModel();

  /** A headless editor is shown nowhere: its component is an empty panel. */
  default @NotNull JComponent getContentComponent() {
    return new JPanel();
  }
}
