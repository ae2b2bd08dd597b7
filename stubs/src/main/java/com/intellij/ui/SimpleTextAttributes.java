// Stand-in for the host: the style and colour of a text fragment.
package com.intellij.ui;

import java.awt.Color;

public class SimpleTextAttributes {
  public static final int STYLE_PLAIN = 0;
  public static final int STYLE_BOLD = 1;
  public static final int STYLE_ITALIC = 2;
  public static final SimpleTextAttributes REGULAR_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, null);
  public static final SimpleTextAttributes REGULAR_BOLD_ATTRIBUTES = new SimpleTextAttributes(STYLE_BOLD, null);
  /**
   * These colours are fixed AWT ones here, while the platform's link, error and grey attributes
   * take colours from the current theme.
   */
  public static final SimpleTextAttributes LINK_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, Color.BLUE);
  public static final SimpleTextAttributes LINK_BOLD_ATTRIBUTES = new SimpleTextAttributes(STYLE_BOLD, Color.BLUE);
  public static final SimpleTextAttributes ERROR_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, Color.RED);
  public static final SimpleTextAttributes GRAYED_BOLD_ATTRIBUTES = new SimpleTextAttributes(STYLE_BOLD, Color.GRAY);
  public static final SimpleTextAttributes GRAYED_SMALL_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, Color.GRAY);

  private final int myStyle;
  private final Color myFgColor;

  public SimpleTextAttributes(int style, Color fgColor) {
    myStyle = style;
    myFgColor = fgColor;
  }

  public int getStyle() {
    return myStyle;
  }

  public Color getFgColor() {
    return myFgColor;
  }

  public static final SimpleTextAttributes REGULAR_ITALIC_ATTRIBUTES = new SimpleTextAttributes(STYLE_ITALIC, null);
  public static final SimpleTextAttributes GRAYED_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, Color.GRAY);
  public static final SimpleTextAttributes GRAY_ITALIC_ATTRIBUTES = new SimpleTextAttributes(STYLE_ITALIC, Color.GRAY);

  public static final int STYLE_WAVED = 16;
  public static final SimpleTextAttributes GRAY_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, Color.GRAY);

  private Color myWaveColor;

  /**
   * bgColor is dropped here, unlike the platform class, which keeps it as the fragment's
   * background colour.
   */
  public SimpleTextAttributes(Color bgColor, Color fgColor, Color waveColor, int style) {
    this(style, fgColor, waveColor);
  }

  public SimpleTextAttributes(int style, Color fgColor, Color waveColor) {
    this(style, fgColor);
    myWaveColor = waveColor;
  }

  public Color getWaveColor() {
    return myWaveColor;
  }

  /** The style bits of both; the colours of the second where it has them. */
  public static SimpleTextAttributes merge(SimpleTextAttributes weak, SimpleTextAttributes strong) {
    return new SimpleTextAttributes(weak.getStyle() | strong.getStyle(),
                                    strong.getFgColor() != null ? strong.getFgColor() : weak.getFgColor(),
                                    strong.getWaveColor() != null ? strong.getWaveColor() : weak.getWaveColor());
  }
}
