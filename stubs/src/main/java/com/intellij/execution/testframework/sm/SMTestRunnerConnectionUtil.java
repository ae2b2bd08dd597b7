// Stand-in for the host: makes the console of a test run that reads the runner's service messages.
package com.intellij.execution.testframework.sm;

import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView;
import com.intellij.execution.testframework.ui.BaseTestsOutputConsoleView;
import org.jetbrains.annotations.NotNull;

public final class SMTestRunnerConnectionUtil {
  private SMTestRunnerConnectionUtil() {
  }

  public static @NotNull BaseTestsOutputConsoleView createConsole(@NotNull String testFrameworkName,
                                                                  @NotNull SMTRunnerConsoleProperties consoleProperties) {
    return new SMTRunnerConsoleView(consoleProperties);
  }
}
