// Stand-in for the host: the console of a test run, which shows the process output beside the test tree (nothing is shown here).
package com.intellij.execution.testframework.ui;

import com.intellij.execution.filters.Filter;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class BaseTestsOutputConsoleView implements ConsoleView {
  private final SMTRunnerConsoleProperties myProperties;
  private final List<Filter> myFilters = new ArrayList<>();
  private ProcessHandler myProcessHandler;

  public BaseTestsOutputConsoleView(@NotNull SMTRunnerConsoleProperties properties) {
    myProperties = properties;
  }

  public @NotNull SMTRunnerConsoleProperties getProperties() {
    return myProperties;
  }

  @Override
  public void print(@NotNull String text, @NotNull ConsoleViewContentType contentType) {
  }

  @Override
  public void addMessageFilter(@NotNull Filter filter) {
    myFilters.add(filter);
  }

  /** The filters added so far, in order. */
  public @NotNull List<Filter> getMessageFilters() {
    return myFilters;
  }

  @Override
  public void attachToProcess(@NotNull ProcessHandler processHandler) {
    myProcessHandler = processHandler;
  }

  public ProcessHandler getProcessHandler() {
    return myProcessHandler;
  }
}
