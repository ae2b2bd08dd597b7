// Stand-in for the host: puts add/remove buttons around a table or list.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import java.awt.BorderLayout;

public class ToolbarDecorator {
  private final JComponent myComponent;

  private ToolbarDecorator(@NotNull JComponent component) {
    myComponent = component;
  }

  public static @NotNull ToolbarDecorator createDecorator(@NotNull JTable table) {
    return new ToolbarDecorator(table);
  }

  public static @NotNull ToolbarDecorator createDecorator(@NotNull javax.swing.JList<?> list) {
    return new ToolbarDecorator(list);
  }

  public @NotNull ToolbarDecorator disableUpDownActions() {
    return this;
  }

  public @NotNull ToolbarDecorator setAddAction(AnActionButtonRunnable action) {
    return this;
  }

  public @NotNull ToolbarDecorator setRemoveAction(AnActionButtonRunnable action) {
    return this;
  }

  public @NotNull ToolbarDecorator setEditAction(AnActionButtonRunnable action) {
    return this;
  }

  public @NotNull ToolbarDecorator setEditActionUpdater(AnActionButtonUpdater updater) {
    return this;
  }

  public @NotNull ToolbarDecorator disableUpAction() {
    return this;
  }

  public @NotNull ToolbarDecorator disableDownAction() {
    return this;
  }

  /**
   * Only a scroll pane here; the actions passed above are dropped, while the platform adds a
   * toolbar whose buttons run them.
   */
  public @NotNull JPanel createPanel() {
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(new JScrollPane(myComponent), BorderLayout.CENTER);
    return panel;
  }
}
