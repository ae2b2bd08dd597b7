// Stand-in for the host: the view that draws a graph.
package com.intellij.openapi.graph.view;

import javax.swing.JComponent;

public interface Graph2DView {
  void setFitContentOnResize(boolean fit);

  JComponent getCanvasComponent();
}
