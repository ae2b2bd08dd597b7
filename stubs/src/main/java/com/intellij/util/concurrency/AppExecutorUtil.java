// Stand-in for the host: executors of the application's thread pool.
package com.intellij.util.concurrency;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class AppExecutorUtil {
  private AppExecutorUtil() {
  }

  /** An executor running at most {@code maxThreads} tasks at once, on daemon threads; the rest queue. */
  public static java.util.concurrent.ExecutorService createBoundedApplicationPoolExecutor(String name, int maxThreads) {
    return new BoundedTaskExecutor(name, maxThreads);
  }

  /** A scheduled executor running at most {@code maxThreads} tasks at once, on daemon threads. */
  public static ScheduledExecutorService createBoundedScheduledExecutorService(int maxThreads) {
    return Executors.newScheduledThreadPool(maxThreads, runnable -> {
      Thread thread = new Thread(runnable, "AppExecutorUtil pool");
      thread.setDaemon(true);
      return thread;
    });
  }

  private static final java.util.concurrent.ExecutorService ourAppExecutorService = Executors.newCachedThreadPool(runnable -> {
    Thread thread = new Thread(runnable, "ApplicationImpl pooled thread");
    thread.setDaemon(true);
    return thread;
  });

  /** The application's shared pool: tasks run at once on daemon threads, made as needed. */
  public static java.util.concurrent.ExecutorService getAppExecutorService() {
    return ourAppExecutorService;
  }
}
