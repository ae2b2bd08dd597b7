// Stand-in for the host: a point relative to a component.
package com.intellij.ui.awt;

import java.awt.event.MouseEvent;

public class RelativePoint {
  public RelativePoint(MouseEvent event) {
  }
}
