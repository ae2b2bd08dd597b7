// Stand-in for the host: a point relative to a component.
package com.intellij.ui.awt;

import java.awt.event.MouseEvent;

public class RelativePoint {
  public RelativePoint(MouseEvent event) {
  }

  public RelativePoint(java.awt.Point screenPoint) {
  }

  public RelativePoint(java.awt.Component component, java.awt.Point pointOnComponent) {
  }
}
