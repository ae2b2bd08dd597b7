// Stand-in for the host: runs a task once for any number of requests made while a run is pending.
package com.intellij.openapi.util;

import com.intellij.util.Consumer;
import org.jetbrains.annotations.NotNull;

import java.util.concurrent.atomic.AtomicBoolean;

public final class RequestsMerger {
  private final Runnable myRunnable;
  private final Consumer<Runnable> myExecutor;
  private final AtomicBoolean myPending = new AtomicBoolean();

  public RequestsMerger(@NotNull Runnable runnable, @NotNull Consumer<Runnable> executor) {
    myRunnable = runnable;
    myExecutor = executor;
  }

  public void request() {
    if (myPending.compareAndSet(false, true)) {
      myExecutor.consume(() -> {
        myPending.set(false);
        myRunnable.run();
      });
    }
  }
}
