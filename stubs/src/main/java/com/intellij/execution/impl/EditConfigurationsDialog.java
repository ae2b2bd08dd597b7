// Stand-in for the host: the dialog editing the run configurations of a project (not shown here).
package com.intellij.execution.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class EditConfigurationsDialog extends DialogWrapper {
  private final JPanel myContentPanel = new JPanel();

  public EditConfigurationsDialog(@NotNull Project project) {
    super(project);
  }

  public @NotNull JComponent getContentPanel() {
    return myContentPanel;
  }

  public @Nullable JComponent getPreferredFocusedComponent() {
    return myContentPanel;
  }
}
