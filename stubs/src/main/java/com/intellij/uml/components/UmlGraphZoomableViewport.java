// Stand-in for the host: a zoomable panel around a diagram view.
package com.intellij.uml.components;

import com.intellij.diagram.DiagramBuilder;

import javax.swing.JPanel;

public class UmlGraphZoomableViewport extends JPanel {
  public UmlGraphZoomableViewport(DiagramBuilder builder) {
  }
}
