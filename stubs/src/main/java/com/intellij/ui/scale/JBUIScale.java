// Stand-in for the host: sizes scaled to the user interface scale (1 here).
package com.intellij.ui.scale;

public final class JBUIScale {
  private JBUIScale() {
  }

  public static int scale(int size) {
    return size;
  }
}
