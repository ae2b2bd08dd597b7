// Stand-in for the host: scaled sizes and borders.
package com.intellij.util.ui;

import java.awt.Dimension;
import java.awt.Insets;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Sizes, insets and borders from this class are never scaled here, whereas the platform multiplies
 * each by the current UI scale factor, so values here stay the same on high-DPI screens.
 */
public final class JBUI {
  private JBUI() {
  }

  public static Insets emptyInsets() {
    return new Insets(0, 0, 0, 0);
  }

  public static Insets insets(int top, int left, int bottom, int right) {
    return new Insets(top, left, bottom, right);
  }

  public static Insets insets(int all) {
    return new Insets(all, all, all, all);
  }

  public static Insets insetsBottom(int bottom) {
    return new Insets(0, 0, bottom, 0);
  }

  public static Insets insetsRight(int right) {
    return new Insets(0, 0, 0, right);
  }

  public static int scale(int size) {
    return size;
  }

  /** No scaling here: the icon itself. */
  public static <T extends javax.swing.Icon> T scale(T icon) {
    return icon;
  }

  public static Dimension size(int width, int height) {
    return new Dimension(width, height);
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

    public static Border empty(int topAndBottom, int leftAndRight) {
      return new EmptyBorder(topAndBottom, leftAndRight, topAndBottom, leftAndRight);
    }

    public static Border emptyLeft(int left) {
      return new EmptyBorder(0, left, 0, 0);
    }

    public static Border emptyRight(int right) {
      return new EmptyBorder(0, 0, 0, right);
    }
  }
}
