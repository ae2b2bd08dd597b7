// Stand-in for the host: the executor of background work that may wait (runs it at once here).
package com.intellij.util.concurrency;

import org.jetbrains.annotations.NotNull;

import java.util.concurrent.Executor;

public final class NonUrgentExecutor implements Executor {
  private static final NonUrgentExecutor INSTANCE = new NonUrgentExecutor();

  public static @NotNull NonUrgentExecutor getInstance() {
    return INSTANCE;
  }

  @Override
  public void execute(@NotNull Runnable command) {
    command.run();
  }
}
