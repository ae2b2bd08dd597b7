// Stand-in for the host: a test or suite in the tree of a test run (no run fills it here).
package com.intellij.execution.testframework.sm.runner;

import com.intellij.execution.testframework.AbstractTestProxy;
import com.intellij.execution.testframework.Printable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SMTestProxy extends AbstractTestProxy {
  @Override
  public @Nullable String getLocationUrl() {
    return null;
  }

  /** The suite holding this test, or null for the root (not annotated: callers check it in either way). */
  public SMTestProxy getParent() {
    return null;
  }

  /** Whether the test failed or broke. */
  public boolean isDefect() {
    return false;
  }

  /** The failure message, or null. */
  public @Nullable String getErrorMessage() {
    return null;
  }

  /** Puts a piece of output at the given place of this test's output (nothing is kept here). */
  public void insert(@NotNull Printable printable, int position) {
  }

  /** The root of a run's test tree. */
  public static class SMRootTestProxy extends SMTestProxy {
  }
}
