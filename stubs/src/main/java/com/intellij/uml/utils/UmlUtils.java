// Stand-in for the host: diagram helpers.
package com.intellij.uml.utils;

import com.intellij.diagram.DiagramBuilder;

public final class UmlUtils {
  private UmlUtils() {
  }

  public static void refreshDataModelInSmartMode(DiagramBuilder builder) {
  }
}
