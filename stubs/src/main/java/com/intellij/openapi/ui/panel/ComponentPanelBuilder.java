// Stand-in for the host: lays out a component with its label in a panel.
package com.intellij.openapi.ui.panel;

import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import java.awt.BorderLayout;

public class ComponentPanelBuilder {
  private final JComponent myComponent;
  private String myLabelText;

  public ComponentPanelBuilder(@NotNull JComponent component) {
    myComponent = component;
  }

  public @NotNull ComponentPanelBuilder withLabel(@NotNull String labelText) {
    myLabelText = labelText;
    return this;
  }

  /** The label (if any) on the left, the component filling the rest. */
  public @NotNull JPanel createPanel() {
    JPanel panel = new JPanel(new BorderLayout(5, 0));
    if (myLabelText != null) panel.add(new JLabel(myLabelText), BorderLayout.WEST);
    panel.add(myComponent, BorderLayout.CENTER);
    return panel;
  }
}
