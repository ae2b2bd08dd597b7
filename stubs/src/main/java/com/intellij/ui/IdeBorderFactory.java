// Stand-in for the host: makes the host's borders.
package com.intellij.ui;

import javax.swing.BorderFactory;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import java.awt.Color;
import java.awt.Font;

public class IdeBorderFactory {
  public static Border createEmptyBorder() {
    return BorderFactory.createEmptyBorder();
  }

  public static Border createEmptyBorder(int top, int left, int bottom, int right) {
    return BorderFactory.createEmptyBorder(top, left, bottom, right);
  }

  public static Border createEmptyBorder(java.awt.Insets insets) {
    return BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right);
  }

  public static class PlainSmallWithIndent {
    public static TitledBorder createTitledBorder(Border border, String title, int justification, int position, Font font, Color color) {
      return BorderFactory.createTitledBorder(border, title, justification, position, font, color);
    }
  }

  public static class PlainSmallWithoutIndent {
    public static TitledBorder createTitledBorder(Border border, String title, int justification, int position, Font font, Color color) {
      return BorderFactory.createTitledBorder(border, title, justification, position, font, color);
    }
  }

  public static final int TITLED_BORDER_TOP_INSET = 7;

  /**
   * hasIndent is ignored here and a plain Swing titled border is made, unlike the platform, which
   * uses it to indent under its own titled style.
   */
  public static TitledBorder createTitledBorder(String title, boolean hasIndent, java.awt.Insets insets) {
    return BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right), title);
  }
}
