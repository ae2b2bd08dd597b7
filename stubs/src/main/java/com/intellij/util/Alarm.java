// Stand-in for the host: runs requests after a delay; a request still waiting can be canceled.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Alarm implements com.intellij.openapi.Disposable {
  public enum ThreadToUse { POOLED_THREAD, SWING_THREAD, OWN_THREAD }

  private static final ScheduledExecutorService ourExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "Alarm");
    t.setDaemon(true);
    return t;
  });

  private final List<Future<?>> myRequests = new ArrayList<>();

  public Alarm() {
  }

  /**
   * The choice is ignored: every alarm runs its requests on one shared daemon thread, where the
   * host can use the Swing thread.
   */
  public Alarm(@NotNull ThreadToUse threadToUse) {
  }

  public synchronized void addRequest(@NotNull Runnable request, int delayMillis) {
    myRequests.removeIf(Future::isDone);
    myRequests.add(ourExecutor.schedule(request, delayMillis, TimeUnit.MILLISECONDS));
  }

  public void addRequest(@NotNull Runnable request, long delayMillis) {
    addRequest(request, (int)delayMillis);
  }

  public void addRequest(@NotNull Runnable request, long delayMillis, @NotNull com.intellij.openapi.application.ModalityState modalityState) {
    // The modality state is ignored here, unlike the host.
    addRequest(request, (int)delayMillis);
  }

  @Override
  public void dispose() {
    myDisposed = true;
    cancelAllRequests();
  }

  public synchronized void cancelAllRequests() {
    for (Future<?> f : myRequests) f.cancel(false);
    myRequests.clear();
  }

  private volatile boolean myDisposed;

  public Alarm(@NotNull ThreadToUse threadToUse, @org.jetbrains.annotations.Nullable com.intellij.openapi.Disposable parentDisposable) {
    if (parentDisposable != null) com.intellij.openapi.util.Disposer.register(parentDisposable, this);
  }

  public boolean isDisposed() {
    return myDisposed;
  }
}
