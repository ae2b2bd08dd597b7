// Stand-in for the host: executors that run their tasks one at a time.
package com.intellij.util.concurrency;

import org.jetbrains.annotations.NotNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SequentialTaskExecutor {
  private SequentialTaskExecutor() {
  }

  /** A pool that runs one task at a time, in the order given, on a daemon thread named after the pool. */
  public static @NotNull ExecutorService createSequentialApplicationPoolExecutor(@NotNull String name) {
    return Executors.newSingleThreadExecutor(r -> {
      Thread t = new Thread(r, name);
      t.setDaemon(true);
      return t;
    });
  }
}
