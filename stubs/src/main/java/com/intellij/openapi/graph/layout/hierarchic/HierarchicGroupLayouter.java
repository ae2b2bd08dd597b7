// Stand-in for the host: a hierarchic layout with groups (it only keeps its settings).
package com.intellij.openapi.graph.layout.hierarchic;

import com.intellij.openapi.graph.layout.Layouter;
import com.intellij.openapi.graph.layout.OrientationLayouter;

public class HierarchicGroupLayouter implements Layouter {
  /**
   * Null until set in this stub, while the graph engine's layouter starts with its own orientation
   * layouter and layerer.
   */
  private OrientationLayouter myOrientationLayouter;
  private double myMinimalNodeDistance;
  private double myMinimalLayerDistance;
  private Layerer myLayerer;

  public void setOrientationLayouter(OrientationLayouter layouter) {
    myOrientationLayouter = layouter;
  }

  public OrientationLayouter getOrientationLayouter() {
    return myOrientationLayouter;
  }

  public void setMinimalNodeDistance(double distance) {
    myMinimalNodeDistance = distance;
  }

  public double getMinimalNodeDistance() {
    return myMinimalNodeDistance;
  }

  public void setMinimalLayerDistance(double distance) {
    myMinimalLayerDistance = distance;
  }

  public double getMinimalLayerDistance() {
    return myMinimalLayerDistance;
  }

  public void setLayerer(Layerer layerer) {
    myLayerer = layerer;
  }

  public Layerer getLayerer() {
    return myLayerer;
  }
}
