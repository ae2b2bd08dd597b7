// Stand-in for the host: maps a stored test state's magnitude number to its magnitude.
package com.intellij.execution.testframework;

import com.intellij.execution.testframework.sm.runner.states.TestStateInfo;
import org.jetbrains.annotations.Nullable;

public final class TestIconMapper {
  private TestIconMapper() {
  }

  /** The magnitude numbered {@code value} (its place in the enum), or null for a number none has. */
  public static @Nullable TestStateInfo.Magnitude getMagnitude(int value) {
    TestStateInfo.Magnitude[] values = TestStateInfo.Magnitude.values();
    return value >= 0 && value < values.length ? values[value] : null;
  }
}
