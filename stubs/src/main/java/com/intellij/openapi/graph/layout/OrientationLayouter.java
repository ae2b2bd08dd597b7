// Stand-in for the host: a layout step that turns a layout to an orientation.
package com.intellij.openapi.graph.layout;

public class OrientationLayouter implements Layouter {
  private final LayoutOrientation myOrientation;

  public OrientationLayouter(LayoutOrientation orientation) {
    myOrientation = orientation;
  }

  public LayoutOrientation getOrientation() {
    return myOrientation;
  }
}
