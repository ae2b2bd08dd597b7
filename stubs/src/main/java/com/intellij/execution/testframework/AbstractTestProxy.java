// Stand-in for the host: a test or suite in the test runner's tree.
package com.intellij.execution.testframework;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractTestProxy {
  /** The URL the test runner gave the test's location (protocol://path), or null. */
  public abstract @Nullable String getLocationUrl();

  /** Whether this is a test rather than a suite holding others. */
  public boolean isLeaf() {
    return true;
  }
}
