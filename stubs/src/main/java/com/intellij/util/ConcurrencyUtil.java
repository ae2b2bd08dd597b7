// Stand-in for the host: executor helpers.
package com.intellij.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class ConcurrencyUtil {
  private ConcurrencyUtil() {
  }

  public static ScheduledExecutorService newSingleScheduledThreadExecutor(String name) {
    return Executors.newSingleThreadScheduledExecutor(runnable -> {
      Thread thread = new Thread(runnable, name);
      thread.setDaemon(true);
      return thread;
    });
  }

  public static java.util.concurrent.ExecutorService newSingleThreadExecutor(String name) {
    return Executors.newSingleThreadExecutor(runnable -> {
      Thread thread = new Thread(runnable, name);
      thread.setDaemon(true);
      return thread;
    });
  }

  /** Daemon threads named after {@code name}. */
  public static java.util.concurrent.ThreadFactory newNamedThreadFactory(String name) {
    return runnable -> {
      Thread thread = new Thread(runnable, name);
      thread.setDaemon(true);
      return thread;
    };
  }
}
