// Stand-in for the host: the console of a test run read from the test runner's service messages.
package com.intellij.execution.testframework.sm.runner.ui;

import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import com.intellij.execution.testframework.ui.BaseTestsOutputConsoleView;
import org.jetbrains.annotations.NotNull;

public class SMTRunnerConsoleView extends BaseTestsOutputConsoleView {
  private final SMTestRunnerResultsForm myResultsViewer;

  public SMTRunnerConsoleView(@NotNull SMTRunnerConsoleProperties properties) {
    super(properties);
    myResultsViewer = new SMTestRunnerResultsForm(properties);
  }

  public @NotNull SMTestRunnerResultsForm getResultsViewer() {
    return myResultsViewer;
  }
}
