// Stand-in for the host: the host's console (headless: printed text is kept, not shown).
package com.intellij.execution.impl;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class ConsoleViewImpl implements ConsoleView {
  private final Project myProject;
  private final StringBuilder myText = new StringBuilder();

  public ConsoleViewImpl(@NotNull Project project, boolean viewer) {
    myProject = project;
  }

  @Override
  public void print(@NotNull String text, @NotNull ConsoleViewContentType contentType) {
    synchronized (myText) {
      myText.append(text);
    }
  }

  @Override
  public void clear() {
    synchronized (myText) {
      myText.setLength(0);
    }
  }

  /** The text printed since the last clear. */
  public @NotNull String getText() {
    synchronized (myText) {
      return myText.toString();
    }
  }

  public AnAction @NotNull [] createConsoleActions() {
    return AnAction.EMPTY_ARRAY;
  }
}
