// Stands in for the IDE platform: the context in which a handler finds a call and the items (overloads) to show for it.
package com.intellij.lang.parameterInfo;

import com.intellij.psi.PsiElement;

public interface CreateParameterInfoContext extends ParameterInfoContext {
  Object[] getItemsToShow();
  void setItemsToShow(Object[] items);
  void showHint(PsiElement element, int offset, ParameterInfoHandler<?, ?> handler);
  int getParameterListStart();
  PsiElement getHighlightedElement();
  void setHighlightedElement(PsiElement element);
}
