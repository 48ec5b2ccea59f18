// Stands in for the IDE platform: an item of a completion lookup: its strings, its presentation, and what inserting it does
// after its lookup string has replaced the typed prefix. A Java class, as the platform's, so that Kotlin reads its getters
// as properties.
package com.intellij.codeInsight.lookup;

import com.intellij.codeInsight.completion.InsertionContext;
import java.util.Collections;
import java.util.Set;
import org.jetbrains.annotations.NotNull;

public abstract class LookupElement {
  public abstract @NotNull String getLookupString();

  public @NotNull Set<String> getAllLookupStrings() {
    return Collections.singleton(getLookupString());
  }

  public void renderElement(@NotNull LookupElementPresentation presentation) {
    presentation.setItemText(getLookupString());
  }

  public void handleInsert(@NotNull InsertionContext context) {
  }
}
