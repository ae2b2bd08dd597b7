// Stand-in for the host: UI helpers.
package com.intellij.ui;

import javax.swing.JComponent;
import java.awt.Dimension;

public final class GuiUtils {
  public static Dimension getSizeByChars(int chars, JComponent component) {
    return new Dimension(0, 0);
  }
}
