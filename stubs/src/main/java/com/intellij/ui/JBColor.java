// Stand-in for the host: a colour that follows the IDE theme.
package com.intellij.ui;

import java.awt.Color;

public class JBColor extends Color {
  public static final JBColor BLACK = new JBColor(Color.BLACK, Color.BLACK);
  public static final JBColor GRAY = new JBColor(Color.GRAY, Color.GRAY);

  public JBColor(Color regular, Color dark) {
    super(regular.getRGB(), regular.getAlpha() != 255);
  }

  public JBColor(int rgb, int darkRgb) {
    super(rgb);
  }

  public static Color foreground() {
    return Color.BLACK;
  }

  public static Color background() {
    return Color.WHITE;
  }
}
