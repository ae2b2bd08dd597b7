// Stand-in for the host: how a graph node is drawn, with its labels.
package com.intellij.openapi.graph.view;

import java.util.ArrayList;
import java.util.List;

public class NodeRealizer {
  private final List<NodeLabel> myLabels = new ArrayList<>();

  public void setLabel(NodeLabel label) {
    if (myLabels.isEmpty()) myLabels.add(label);
    else myLabels.set(0, label);
  }

  public NodeLabel getLabel() {
    return myLabels.isEmpty() ? null : myLabels.get(0);
  }

  public int labelCount() {
    return myLabels.size();
  }

  public void removeLabel(int index) {
    myLabels.remove(index);
  }
}
