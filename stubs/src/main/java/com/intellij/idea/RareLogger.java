// Stand-in for the host: a logger that reports a repeated message only now and then (here: the logger itself).
package com.intellij.idea;

import com.intellij.openapi.diagnostic.Logger;
import org.jetbrains.annotations.NotNull;

public final class RareLogger {
  private RareLogger() {
  }

  public static @NotNull Logger wrap(@NotNull Logger logger, boolean fromThrottledProcess) {
    return logger;
  }
}
