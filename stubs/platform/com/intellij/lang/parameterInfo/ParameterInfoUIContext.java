// Stands in for the IDE platform: where a handler puts the text of one item, with the range of the current parameter.
package com.intellij.lang.parameterInfo;

import com.intellij.psi.PsiElement;
import java.awt.Color;

public interface ParameterInfoUIContext {
  String setupUIComponentPresentation(String text, int highlightStartOffset, int highlightEndOffset, boolean isDisabled,
                                      boolean strikeout, boolean isDisabledBeforeHighlight, Color background);
  void setupRawUIComponentPresentation(String htmlText);
  boolean isUIComponentEnabled();
  void setUIComponentEnabled(boolean enabled);
  int getCurrentParameterIndex();
  PsiElement getParameterOwner();
  boolean isSingleOverload();
  boolean isSingleParameterInfo();
  Color getDefaultParameterColor();
}
