// Stand-in for the host: the direction a layout runs in.
package com.intellij.openapi.graph.layout;

public enum LayoutOrientation {
  TOP_TO_BOTTOM, LEFT_TO_RIGHT, BOTTOM_TO_TOP, RIGHT_TO_LEFT
}
