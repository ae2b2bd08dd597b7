// Stand-in for the host: an icon made of layers.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;
import java.awt.Component;
import java.awt.Graphics;

public class LayeredIcon implements Icon {
  private final Icon[] myIcons;

  public LayeredIcon(Icon @NotNull ... icons) {
    myIcons = icons;
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
    for (Icon icon : myIcons) if (icon != null) icon.paintIcon(c, g, x, y);
  }

  @Override
  public int getIconWidth() {
    int width = 0;
    for (Icon icon : myIcons) if (icon != null) width = Math.max(width, icon.getIconWidth());
    return width;
  }

  @Override
  public int getIconHeight() {
    int height = 0;
    for (Icon icon : myIcons) if (icon != null) height = Math.max(height, icon.getIconHeight());
    return height;
  }
}
