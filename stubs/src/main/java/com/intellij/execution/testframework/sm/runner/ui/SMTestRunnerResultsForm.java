// Stand-in for the host: the results view of a test run (its tree is never filled here).
package com.intellij.execution.testframework.sm.runner.ui;

import com.intellij.execution.testframework.TestFrameworkRunningModel;
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import org.jetbrains.annotations.NotNull;

public class SMTestRunnerResultsForm implements TestFrameworkRunningModel {
  private final SMTRunnerConsoleProperties myProperties;

  public SMTestRunnerResultsForm(@NotNull SMTRunnerConsoleProperties properties) {
    myProperties = properties;
  }

  @Override
  public SMTRunnerConsoleProperties getProperties() {
    return myProperties;
  }
}
