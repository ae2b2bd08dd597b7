// Stand-in for the host: the layout settings of one graph.
package com.intellij.openapi.graph.settings;

import com.intellij.openapi.graph.layout.Layouter;

public class GraphSettings {
  private Layouter myCurrentLayouter;
  private final Layouter myOrganicLayouter = new Layouter() { };

  public Layouter getOrganicLayouter() {
    return myOrganicLayouter;
  }

  public void setCurrentLayouter(Layouter layouter) {
    myCurrentLayouter = layouter;
  }
}
