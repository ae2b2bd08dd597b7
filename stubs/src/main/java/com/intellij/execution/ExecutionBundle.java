// Stand-in for the host: the execution messages of the host.
package com.intellij.execution;

import com.intellij.AbstractBundle;
import org.jetbrains.annotations.NotNull;

public final class ExecutionBundle extends AbstractBundle {
  private static final ExecutionBundle ourInstance = new ExecutionBundle();

  private ExecutionBundle() {
    super("messages.ExecutionBundle");
  }

  public static @NotNull String message(@NotNull String key, Object @NotNull ... params) {
    return ourInstance.getMessage(key, params);
  }
}
