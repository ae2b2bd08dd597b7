// Stand-in for the host: the last known state of each test, by its location URL, kept across runs.
package com.intellij.execution;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestStateStorage {
  private static final TestStateStorage INSTANCE = new TestStateStorage();

  public static @NotNull TestStateStorage getInstance(@NotNull Project project) {
    return INSTANCE;
  }

  /** The stored state of the test at this URL; no run has stored any here. */
  public @Nullable Record getState(@NotNull String testUrl) {
    return null;
  }

  public static class Record {
    public final int magnitude;

    public Record(int magnitude) {
      this.magnitude = magnitude;
    }
  }
}
