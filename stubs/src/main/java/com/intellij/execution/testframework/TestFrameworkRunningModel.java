// Stand-in for the host: the model of a running test tree (its console properties).
package com.intellij.execution.testframework;

import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;

public interface TestFrameworkRunningModel {
  SMTRunnerConsoleProperties getProperties();
}
