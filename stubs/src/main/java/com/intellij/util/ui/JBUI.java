// Stand-in for the host: scaled sizes and borders.
package com.intellij.util.ui;

import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public final class JBUI {
  private JBUI() {
  }

  public static final class Borders {
    private Borders() {
    }

    public static Border empty() {
      return new EmptyBorder(0, 0, 0, 0);
    }

    public static Border empty(int top, int left, int bottom, int right) {
      return new EmptyBorder(top, left, bottom, right);
    }
  }
}
