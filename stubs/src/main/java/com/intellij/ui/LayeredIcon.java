// Stand-in for the host: an icon made of layers.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;
import java.awt.Component;
import java.awt.Graphics;

public class LayeredIcon implements Icon {
  private final Icon[] myIcons;
  private final int[] myHShifts;
  private final int[] myVShifts;

  public LayeredIcon(Icon @NotNull ... icons) {
    myIcons = icons;
    myHShifts = new int[icons.length];
    myVShifts = new int[icons.length];
  }

  /** An icon of the given number of empty layers. */
  public LayeredIcon(int layerCount) {
    this(new Icon[layerCount]);
  }

  public void setIcon(Icon icon, int layer) {
    setIcon(icon, layer, 0, 0);
  }

  public void setIcon(Icon icon, int layer, int hShift, int vShift) {
    myIcons[layer] = icon;
    myHShifts[layer] = hShift;
    myVShifts[layer] = vShift;
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
    for (int i = 0; i < myIcons.length; i++) if (myIcons[i] != null) myIcons[i].paintIcon(c, g, x + myHShifts[i], y + myVShifts[i]);
  }

  @Override
  public int getIconWidth() {
    int width = 0;
    // Layer shifts are not counted here, unlike the platform icon, whose size covers every layer
    // at its offset.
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
