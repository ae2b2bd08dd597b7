// Stand-in for the host: opens the targets of a Rails gutter mark in a popup (Ruby plug-in).
package org.jetbrains.plugins.ruby.rails.codeInsight.daemon;

import com.intellij.pom.Navigatable;
import com.intellij.ui.awt.RelativePoint;

import javax.swing.ListCellRenderer;

public final class RailsLineMarkerNavigator {
  private RailsLineMarkerNavigator() {
  }

  public static void openTargets(Navigatable[] targets, String title, ListCellRenderer<?> renderer, RelativePoint point) {
  }
}
