// Stand-in for the host: a listener of a test run's events that does nothing until overridden.
package com.intellij.execution.testframework.sm.runner;

import org.jetbrains.annotations.NotNull;

public class SMTRunnerEventsAdapter {
  public void onTestingStarted(@NotNull SMTestProxy.SMRootTestProxy testsRoot) {
  }

  public void onTestFailed(@NotNull SMTestProxy test) {
  }
}
