// Stand-in for the host: a console that shows process output.
package com.intellij.execution.ui;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.Disposable;
import org.jetbrains.annotations.NotNull;

public interface ConsoleView extends Disposable, ExecutionConsole {
  void print(@NotNull String text, @NotNull ConsoleViewContentType contentType);

  default @NotNull javax.swing.JComponent getComponent() {
    return new javax.swing.JPanel();
  }

  default javax.swing.JComponent getPreferredFocusableComponent() {
    return getComponent();
  }

  /** The console's own toolbar actions (none here). */
  default com.intellij.openapi.actionSystem.AnAction @NotNull [] createConsoleActions() {
    return new com.intellij.openapi.actionSystem.AnAction[0];
  }

  /** Prints the text as a link (plain text here). */
  default void printHyperlink(@NotNull String hyperlinkText, @org.jetbrains.annotations.Nullable com.intellij.execution.filters.HyperlinkInfo info) {
    print(hyperlinkText, ConsoleViewContentType.NORMAL_OUTPUT);
  }

  /** Adds a filter of the printed text (the stand-in console does not filter). */
  default void addMessageFilter(@NotNull com.intellij.execution.filters.Filter filter) {
  }

  default void clear() {
  }

  default void attachToProcess(@NotNull ProcessHandler processHandler) {
  }

  @Override
  default void dispose() {
  }
}
