// Stand-in for the host: the factory of the graph engine's layouters and labels.
package com.intellij.openapi.graph;

import com.intellij.openapi.graph.layout.LayoutOrientation;
import com.intellij.openapi.graph.layout.OrientationLayouter;
import com.intellij.openapi.graph.layout.hierarchic.HierarchicGroupLayouter;
import com.intellij.openapi.graph.layout.hierarchic.IncrementalHierarchicLayouter;
import com.intellij.openapi.graph.layout.hierarchic.Layerer;
import com.intellij.openapi.graph.view.NodeLabel;
import com.intellij.openapi.graph.view.SmartNodeLabelModel;

public class GraphManager {
  private static final GraphManager INSTANCE = new GraphManager();

  public static GraphManager getGraphManager() {
    return INSTANCE;
  }

  public HierarchicGroupLayouter createHierarchicGroupLayouter() {
    return new HierarchicGroupLayouter();
  }

  public IncrementalHierarchicLayouter createIncrementalHierarchicLayouter() {
    return new IncrementalHierarchicLayouter();
  }

  public OrientationLayouter createOrientationLayouter(LayoutOrientation orientation) {
    return new OrientationLayouter(orientation);
  }

  /**
   * Gives a layerer with no behaviour, not the host's breadth-first layerer.
   */
  public Layerer createBFSLayerer() {
    return new Layerer() { };
  }

  public NodeLabel createNodeLabel() {
    return new NodeLabel();
  }

  public SmartNodeLabelModel createSmartNodeLabelModel() {
    return new SmartNodeLabelModel();
  }
}
