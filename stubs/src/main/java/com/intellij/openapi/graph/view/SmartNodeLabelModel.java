// Stand-in for the host: where labels stand around a node.
package com.intellij.openapi.graph.view;

public class SmartNodeLabelModel {
  public static final int POSITION_CENTER = 0;
  public static final int POSITION_NORTH = 1;
  public static final int POSITION_SOUTH = 2;
  public static final int POSITION_EAST = 3;
  public static final int POSITION_WEST = 4;

  public Object createDiscreteModelParameter(int position) {
    return position;
  }
}
