// Stand-in for the host: which categories an open diagram shows.
package com.intellij.diagram.presentation;

import com.intellij.diagram.DiagramBuilder;
import com.intellij.diagram.DiagramCategory;

public class DiagramState {
  public DiagramState() {
  }

  public DiagramState(DiagramBuilder builder) {
  }

  private final java.util.Map<DiagramCategory, Boolean> myEnabled = new java.util.HashMap<>();

  public boolean isCategoryEnabled(DiagramCategory category) {
    return myEnabled.getOrDefault(category, category.isEnabledByDefault());
  }

  public void setCategoryEnabled(DiagramCategory category, boolean enabled) {
    myEnabled.put(category, enabled);
  }
}
