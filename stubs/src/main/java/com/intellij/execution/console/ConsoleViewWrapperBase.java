// Stand-in for the host: a console that hands everything to another console.
package com.intellij.execution.console;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.execution.ui.RunnerLayoutUi;
import com.intellij.openapi.actionSystem.AnAction;
import org.jetbrains.annotations.NotNull;

import javax.swing.JComponent;

public class ConsoleViewWrapperBase implements ConsoleView {
  private final ConsoleView myDelegate;

  public ConsoleViewWrapperBase(@NotNull ConsoleView delegate) {
    myDelegate = delegate;
  }

  public @NotNull ConsoleView getDelegate() {
    return myDelegate;
  }

  @Override
  public void print(@NotNull String text, @NotNull ConsoleViewContentType contentType) {
    myDelegate.print(text, contentType);
  }

  @Override
  public void clear() {
    myDelegate.clear();
  }

  @Override
  public void attachToProcess(@NotNull ProcessHandler processHandler) {
    myDelegate.attachToProcess(processHandler);
  }

  @Override
  public @NotNull JComponent getComponent() {
    return myDelegate.getComponent();
  }

  /** Adds the console's tabs to a run window. */
  public void buildUi(RunnerLayoutUi ui) {
  }

  /**
   * Unlike the host, which asks any delegate for its actions, this stub gets actions only from a
   * ConsoleViewImpl delegate and otherwise returns none.
   */
  public AnAction @NotNull [] createConsoleActions() {
    return myDelegate instanceof com.intellij.execution.impl.ConsoleViewImpl
           ? ((com.intellij.execution.impl.ConsoleViewImpl)myDelegate).createConsoleActions() : AnAction.EMPTY_ARRAY;
  }
}
