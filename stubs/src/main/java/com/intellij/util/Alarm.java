// Stand-in for the host: runs requests after a delay; a request still waiting can be canceled.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Alarm {
  public enum ThreadToUse { POOLED_THREAD }

  private static final ScheduledExecutorService ourExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "Alarm");
    t.setDaemon(true);
    return t;
  });

  private final List<Future<?>> myRequests = new ArrayList<>();

  public synchronized void addRequest(@NotNull Runnable request, int delayMillis) {
    myRequests.removeIf(Future::isDone);
    myRequests.add(ourExecutor.schedule(request, delayMillis, TimeUnit.MILLISECONDS));
  }

  public synchronized void cancelAllRequests() {
    for (Future<?> f : myRequests) f.cancel(false);
    myRequests.clear();
  }
}
