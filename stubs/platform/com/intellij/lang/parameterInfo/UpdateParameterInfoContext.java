// Stands in for the IDE platform: the context in which a handler follows the caret through a call: the current parameter,
// the highlighted item and which items stay enabled.
package com.intellij.lang.parameterInfo;

import com.intellij.openapi.util.UserDataHolderEx;
import com.intellij.psi.PsiElement;

public interface UpdateParameterInfoContext extends ParameterInfoContext {
  void removeHint();
  void setParameterOwner(PsiElement o);
  PsiElement getParameterOwner();
  void setHighlightedParameter(Object parameter);
  Object getHighlightedParameter();
  void setCurrentParameter(int index);
  boolean isUIComponentEnabled(int index);
  void setUIComponentEnabled(int index, boolean enabled);
  int getParameterListStart();
  Object[] getObjectsToView();
  boolean isPreservedOnHintHidden();
  void setPreservedOnHintHidden(boolean value);
  boolean isInnermostContext();
  UserDataHolderEx getCustomContext();
}
