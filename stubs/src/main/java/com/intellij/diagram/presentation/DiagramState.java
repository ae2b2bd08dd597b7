// Stand-in for the host: which categories an open diagram shows.
package com.intellij.diagram.presentation;

import com.intellij.diagram.DiagramBuilder;
import com.intellij.diagram.DiagramCategory;

public class DiagramState {
  public DiagramState() {
  }

  public DiagramState(DiagramBuilder builder) {
  }

  public boolean isCategoryEnabled(DiagramCategory category) {
    return category.isEnabledByDefault();
  }
}
