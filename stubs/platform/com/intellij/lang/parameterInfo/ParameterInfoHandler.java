// Stands in for the IDE platform: a language's parameter info: it finds the call at the caret, the items to show, the
// current parameter, and renders an item.
package com.intellij.lang.parameterInfo;

public interface ParameterInfoHandler<ParameterOwner, ParameterType> {
  ParameterOwner findElementForParameterInfo(CreateParameterInfoContext context);
  void showParameterInfo(ParameterOwner element, CreateParameterInfoContext context);
  ParameterOwner findElementForUpdatingParameterInfo(UpdateParameterInfoContext context);
  void updateParameterInfo(ParameterOwner parameterOwner, UpdateParameterInfoContext context);
  void updateUI(ParameterType p, ParameterInfoUIContext context);
}
