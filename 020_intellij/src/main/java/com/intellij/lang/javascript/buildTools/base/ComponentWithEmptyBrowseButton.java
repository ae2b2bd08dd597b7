package com.intellij.lang.javascript.buildTools.base;

import java.awt.BorderLayout;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * A field followed by an empty space as wide as a browse button, so that in a form it lines up with the fields that
 * have one.
 */
public final class ComponentWithEmptyBrowseButton extends JPanel {
  private ComponentWithEmptyBrowseButton(@NotNull JComponent component) {
    super(new BorderLayout());
    add(component, BorderLayout.CENTER);
    add(Box.createHorizontalStrut(new JButton("...").getPreferredSize().width), BorderLayout.EAST);
  }

  @NotNull
  public static ComponentWithEmptyBrowseButton wrap(@NotNull JComponent component) {
    return new ComponentWithEmptyBrowseButton(component);
  }
}
