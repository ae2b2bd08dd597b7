// Stand-in for the host: an executor that runs at most a given number of tasks at once and queues the rest.
package com.intellij.util.concurrency;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class BoundedTaskExecutor extends ThreadPoolExecutor {
  public BoundedTaskExecutor(String name, int maxThreads) {
    super(maxThreads, maxThreads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), runnable -> {
      Thread thread = new Thread(runnable, name);
      thread.setDaemon(true);
      return thread;
    });
  }

  /** Drops the queued tasks; the running ones finish. */
  public void clearAndCancelAll() {
    getQueue().clear();
  }

  /** Waits until no task is queued or running; TimeoutException when that takes longer than the timeout. */
  public void waitAllTasksExecuted(long timeout, TimeUnit unit) throws ExecutionException, InterruptedException, TimeoutException {
    long deadline = System.nanoTime() + unit.toNanos(timeout);
    while (!getQueue().isEmpty() || getActiveCount() > 0) {
      if (System.nanoTime() >= deadline) throw new TimeoutException();
      Thread.sleep(1);
    }
  }
}
