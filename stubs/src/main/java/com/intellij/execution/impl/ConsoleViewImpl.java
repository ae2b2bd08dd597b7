// Stand-in for the host: the host's console (headless: printed text is kept, not shown).
package com.intellij.execution.impl;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/**
 * Keeps printed text in a buffer and ignores its content type, while the IntelliJ Platform's
 * console shows it in an editor. Its createConsoleActions returns no actions, where the platform's
 * offers some.
 */
public class ConsoleViewImpl implements ConsoleView {
  private final Project myProject;
  private final StringBuilder myText = new StringBuilder();

  public ConsoleViewImpl(@NotNull Project project, boolean viewer) {
    myProject = project;
  }

  public ConsoleViewImpl(@NotNull Project project, @NotNull com.intellij.psi.search.GlobalSearchScope searchScope, boolean viewer,
                         boolean usePredefinedMessageFilter) {
    this(project, viewer);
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

  /** The console's editor; none while headless. */
  public @org.jetbrains.annotations.Nullable com.intellij.openapi.editor.Editor getEditor() {
    return null;
  }

  public AnAction @NotNull [] createConsoleActions() {
    return AnAction.EMPTY_ARRAY;
  }
}
