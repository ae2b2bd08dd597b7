// Stand-in for the host: where labels stand around a node.
package com.intellij.openapi.graph.view;

public class SmartNodeLabelModel {
  public static final int POSITION_SOUTH = 2;

  public Object createDiscreteModelParameter(int position) {
    return position;
  }
}
