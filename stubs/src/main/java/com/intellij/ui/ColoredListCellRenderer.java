// Stand-in for the host: a list cell renderer that draws text fragments.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

public abstract class ColoredListCellRenderer<T> extends SimpleColoredComponent implements ListCellRenderer<T> {
  private final StringBuilder myText = new StringBuilder();

  protected abstract void customizeCellRenderer(@NotNull JList<? extends T> list, T value, int index, boolean selected, boolean hasFocus);

  @Override
  public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean selected, boolean hasFocus) {
    myText.setLength(0);
    customizeCellRenderer(list, value, index, selected, hasFocus);
    return this;
  }

  public void append(@NotNull String fragment) {
    myText.append(fragment);
  }

  public void append(@NotNull String fragment, @NotNull SimpleTextAttributes attributes) {
    // Attributes are ignored here; the platform keeps each fragment's attributes for painting.
    myText.append(fragment);
  }

  /** A fragment drawn at the given padding with a SwingConstants alignment (both ignored here). */
  public void append(@NotNull String fragment, @NotNull SimpleTextAttributes attributes, int padding, int align) {
    myText.append(fragment);
  }

  @Override
  protected void paintComponent(Graphics g) {
    doPaint((Graphics2D)g);
  }

  /**
   * Draws nothing here; the platform paints the icon and the text fragments.
   */
  protected void doPaint(Graphics2D g) {
  }
}
