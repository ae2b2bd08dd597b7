// Stand-in for the host: the state of a test in the test tree.
package com.intellij.execution.testframework.sm.runner.states;

public interface TestStateInfo {
  /** How a test ended. */
  enum Magnitude {
    SKIPPED_INDEX, COMPLETE_INDEX, PASSED_INDEX, IGNORED_INDEX, FAILED_INDEX, ERROR_INDEX
  }
}
