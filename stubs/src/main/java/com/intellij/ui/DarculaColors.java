// Stand-in for the host: colors of the dark theme.
package com.intellij.ui;

import java.awt.Color;

public final class DarculaColors {
  public static final Color BLUE = Color.BLUE;
  public static final Color RED = Color.RED;

  private DarculaColors() {
  }
}
