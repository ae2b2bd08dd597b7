package com.intellij.javascript.nodejs.interpreter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays out the visible children in a row: the first at the left edge, the others after it, and the last one pushed to
 * the right edge when there is room. Each child keeps its preferred width, cut to the space left, and gets the full
 * height.
 */
public class LeftRightJustifyingLayoutManager implements LayoutManager {
  @Override
  public void addLayoutComponent(String name, Component comp) {
  }

  @Override
  public void removeLayoutComponent(Component comp) {
  }

  @Override
  public Dimension preferredLayoutSize(Container parent) {
    return layoutSize(parent, false);
  }

  @Override
  public Dimension minimumLayoutSize(Container parent) {
    return layoutSize(parent, true);
  }

  private static Dimension layoutSize(Container parent, boolean minimum) {
    int width = 0;
    int height = 0;
    for (Component child : parent.getComponents()) {
      if (child.isVisible()) {
        Dimension size = minimum ? child.getMinimumSize() : child.getPreferredSize();
        width += size.width;
        height = Math.max(height, size.height);
      }
    }
    Insets insets = parent.getInsets();
    return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
  }

  @Override
  public void layoutContainer(Container parent) {
    Insets insets = parent.getInsets();
    int left = insets.left;
    int right = parent.getWidth() - insets.right;
    int height = parent.getHeight() - insets.top - insets.bottom;
    Component[] children = parent.getComponents();
    Component last = null;
    for (Component child : children) {
      if (child.isVisible()) last = child;
    }
    int x = left;
    for (Component child : children) {
      if (!child.isVisible()) continue;
      int width = Math.max(0, Math.min(child.getPreferredSize().width, right - x));
      int childX = child == last && x != left ? Math.max(x, right - width) : x;
      child.setBounds(childX, insets.top, width, height);
      x = childX + width;
    }
  }
}
