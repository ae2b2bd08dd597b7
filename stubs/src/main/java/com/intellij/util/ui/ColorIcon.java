// Stand-in for the host: an icon filled with one color.
package com.intellij.util.ui;

import javax.swing.Icon;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

public class ColorIcon implements Icon {
  private final int myWidth;
  private final int myHeight;
  private final Color myColor;
  private final boolean myBorder;

  public ColorIcon(int width, int height, Color color, boolean border) {
    myWidth = width;
    myHeight = height;
    myColor = color;
    myBorder = border;
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
    g.setColor(myColor);
    g.fillRect(x, y, myWidth, myHeight);
    if (myBorder) {
      g.setColor(Color.GRAY);
      g.drawRect(x, y, myWidth - 1, myHeight - 1);
    }
  }

  @Override
  public int getIconWidth() {
    return myWidth;
  }

  @Override
  public int getIconHeight() {
    return myHeight;
  }
}
