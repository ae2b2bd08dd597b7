// Stand-in for the host: the shared scheduler for delayed and periodic background work.
package com.intellij.concurrency;

import org.jetbrains.annotations.NotNull;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class JobScheduler {
  private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread thread = new Thread(r, "JobScheduler");
    thread.setDaemon(true);
    return thread;
  });

  private JobScheduler() {
  }

  public static @NotNull ScheduledExecutorService getScheduler() {
    return SCHEDULER;
  }
}
