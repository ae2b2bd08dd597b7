// Stand-in for the host: a popup with a list (never shown here).
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.ui.awt.RelativePoint;

public interface ListPopup extends JBPopup {
  default void show(RelativePoint point) {
  }

  default void showInBestPositionFor(DataContext dataContext) {
  }
}
