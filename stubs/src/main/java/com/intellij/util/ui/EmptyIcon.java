// Stand-in for the host: a blank icon of a given size.
package com.intellij.util.ui;

import javax.swing.Icon;
import java.awt.Component;
import java.awt.Graphics;

public class EmptyIcon implements Icon {
  public static final Icon ICON_0 = new EmptyIcon(0);
  public static final Icon ICON_16 = new EmptyIcon(16);
  private final int mySize;
  private final int myHeight;

  private EmptyIcon(int size) {
    this(size, size);
  }

  public EmptyIcon(int width, int height) {
    mySize = width;
    myHeight = height;
  }

  public static Icon create(int width, int height) {
    return new EmptyIcon(width, height);
  }

  /** A blank icon of the given icon's size. */
  public static Icon create(Icon base) {
    return new EmptyIcon(base.getIconWidth(), base.getIconHeight());
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
  }

  @Override
  public int getIconWidth() {
    return mySize;
  }

  @Override
  public int getIconHeight() {
    return myHeight;
  }
}
