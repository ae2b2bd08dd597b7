// Stand-in for the host: an incremental hierarchic layout (it only keeps its settings).
package com.intellij.openapi.graph.layout.hierarchic;

import com.intellij.openapi.graph.layout.LayoutOrientation;
import com.intellij.openapi.graph.layout.Layouter;

public class IncrementalHierarchicLayouter implements Layouter {
  private boolean myConsiderNodeLabels;
  private boolean myIntegratedEdgeLabeling;
  private boolean myOrthogonallyRouted = true;
  private double myEdgeToEdgeDistance;
  private boolean myBackloopRouting = true;
  private LayoutOrientation myOrientation = LayoutOrientation.TOP_TO_BOTTOM;

  public void setConsiderNodeLabelsEnabled(boolean enabled) {
    myConsiderNodeLabels = enabled;
  }

  public boolean isConsiderNodeLabelsEnabled() {
    return myConsiderNodeLabels;
  }

  public void setIntegratedEdgeLabelingEnabled(boolean enabled) {
    myIntegratedEdgeLabeling = enabled;
  }

  public void setOrthogonallyRouted(boolean routed) {
    myOrthogonallyRouted = routed;
  }

  public boolean isOrthogonallyRouted() {
    return myOrthogonallyRouted;
  }

  public void setEdgeToEdgeDistance(double distance) {
    myEdgeToEdgeDistance = distance;
  }

  public void setBackloopRoutingEnabled(boolean enabled) {
    myBackloopRouting = enabled;
  }

  public boolean isBackloopRoutingEnabled() {
    return myBackloopRouting;
  }

  public void setLayoutOrientation(LayoutOrientation orientation) {
    myOrientation = orientation;
  }

  public LayoutOrientation getLayoutOrientation() {
    return myOrientation;
  }
}
