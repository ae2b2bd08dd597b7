// Stand-in for the host: helpers for processes run in WSL.
package com.intellij.execution.wsl;

import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import org.jetbrains.annotations.NotNull;

public final class WSLUtil {
  private WSLUtil() {
  }

  /** Closes the process input when the process ends (nothing to do here). */
  public static void addInputCloseListener(@NotNull ProcessHandler processHandler) {
  }

  public static void addInputCloseListener(@NotNull CapturingProcessHandler processHandler) {
  }
}
