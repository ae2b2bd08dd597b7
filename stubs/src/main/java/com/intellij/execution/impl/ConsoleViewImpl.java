// Stand-in for the host: the host's console (headless: printed text is not shown anywhere).
package com.intellij.execution.impl;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class ConsoleViewImpl implements ConsoleView {
  private final Project myProject;

  public ConsoleViewImpl(@NotNull Project project, boolean viewer) {
    myProject = project;
  }

  @Override
  public void print(@NotNull String text, @NotNull ConsoleViewContentType contentType) {
  }

  public AnAction @NotNull [] createConsoleActions() {
    return AnAction.EMPTY_ARRAY;
  }
}
