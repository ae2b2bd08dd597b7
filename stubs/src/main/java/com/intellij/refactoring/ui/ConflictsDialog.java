// Stand-in for the host: the dialog listing a refactoring's conflicts and asking whether to go on; none is shown here, so it ends cancelled.
package com.intellij.refactoring.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import org.jetbrains.annotations.NotNull;

public class ConflictsDialog extends DialogWrapper {
  public ConflictsDialog(@NotNull Project project, String @NotNull ... conflictDescriptions) {
    super(project);
  }
}
