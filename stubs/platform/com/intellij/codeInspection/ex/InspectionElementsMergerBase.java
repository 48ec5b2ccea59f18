// Stands in for the IDE platform: merges the stored settings of inspections that were folded into one (registered at
// com.intellij.inspectionElementsMerger): a profile that holds a source tool's settings and none of the merged tool's gets
// the merged tool's settings from them.
package com.intellij.codeInspection.ex;

import org.jdom.Element;

import java.util.Map;

public abstract class InspectionElementsMergerBase {
  public static final String INSPECTION_TOOL = "inspection_tool";
  public static final String CLASS = "class";

  public abstract String getMergedToolName();

  public abstract String[] getSourceToolNames();

  public String[] getSuppressIds() {
    return new String[0];
  }

  /** Moves one source tool's settings into the merged tool's element. */
  protected Element transformElement(String sourceToolName, Element sourceElement, Element toolElement) {
    return toolElement;
  }

  /** The merged tool's element from the source tools' elements by name, or null when none is stored. */
  public Element merge(Map<String, Element> inspectionElements) {
    Element toolElement = null;
    for (String name : getSourceToolNames()) {
      Element source = inspectionElements.get(name);
      if (source == null) continue;
      if (toolElement == null) {
        toolElement = new Element(INSPECTION_TOOL);
        for (Map.Entry<String, String> attribute : source.getAttributes().entrySet()) {
          toolElement.setAttribute(attribute.getKey(), attribute.getValue());
        }
        toolElement.setAttribute(CLASS, getMergedToolName());
      }
      toolElement = transformElement(name, source, toolElement);
    }
    return toolElement;
  }
}
