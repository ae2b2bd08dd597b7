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

  default void clear() {
  }

  default void attachToProcess(@NotNull ProcessHandler processHandler) {
  }

  @Override
  default void dispose() {
  }
}
