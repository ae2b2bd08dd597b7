// Stand-in for the host: colors of the platform's look.
package com.intellij.util.ui;

import java.awt.Color;

public final class PlatformColors {
  public static final Color BLUE = new Color(0x589df6);

  private PlatformColors() {
  }
}
