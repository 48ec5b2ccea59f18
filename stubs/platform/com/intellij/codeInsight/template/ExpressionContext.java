// Stands in for the IDE platform: the context that a template expression is computed in: the editor, the template's
// bounds and the values of the other variables. A Java interface, as the platform's, so that Kotlin reads its getters as
// properties.
package com.intellij.codeInsight.template;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public interface ExpressionContext {
  Project getProject();

  @Nullable Editor getEditor();

  int getStartOffset();

  int getTemplateStartOffset();

  int getTemplateEndOffset();

  <T> @Nullable T getProperty(Key<T> key);

  @Nullable PsiElement getPsiElementAtStartOffset();

  @Nullable TextResult getVariableValue(String variableName);
}
