// Stands in for the IDE platform: what a parameter info handler is asked in: the editor, file and offset of the call.
package com.intellij.lang.parameterInfo;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public interface ParameterInfoContext {
  Project getProject();
  PsiFile getFile();
  int getOffset();
  Editor getEditor();
  default boolean isSingleParameterInfo() { return false; }
}
