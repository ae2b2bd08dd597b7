// Stand-in for the host: runs work on the event dispatch thread (here: on the calling thread).
package com.intellij.util.ui;

import org.jetbrains.annotations.NotNull;

public class EdtInvocationManager {
  private static final EdtInvocationManager INSTANCE = new EdtInvocationManager();

  public static @NotNull EdtInvocationManager getInstance() {
    return INSTANCE;
  }

  public void invokeAndWait(@NotNull Runnable task) {
    task.run();
  }
}
