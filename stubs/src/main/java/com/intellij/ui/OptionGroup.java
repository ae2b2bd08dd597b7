// Stand-in for the host: a titled group of options laid out one under another.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import java.util.ArrayList;
import java.util.List;

public class OptionGroup {
  private final @Nullable String myTitle;
  private final List<JComponent> myOptions = new ArrayList<>();

  public OptionGroup(@Nullable String title) {
    myTitle = title;
  }

  public void add(@NotNull JComponent option) {
    myOptions.add(option);
  }

  /** A panel with the options in the order they were added, under the title. */
  public @NotNull JPanel createPanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    if (myTitle != null) panel.setBorder(BorderFactory.createTitledBorder(myTitle));
    for (JComponent option : myOptions) panel.add(option);
    return panel;
  }
}
