// Stand-in for the host: waits that give way to cancellation (there is none to check here).
package com.intellij.openapi.progress.util;

import org.jetbrains.annotations.NotNull;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

public final class ProgressIndicatorUtils {
  private ProgressIndicatorUtils() {
  }

  /** Takes the lock (there is no cancellation to check here). */
  public static void awaitWithCheckCanceled(@NotNull Lock lock) {
    lock.lock();
  }

  /** Takes the lock, trying in slices of the given time. */
  public static void awaitWithCheckCanceled(@NotNull Lock lock, long timeout, @NotNull TimeUnit timeUnit) {
    try {
      while (!lock.tryLock(timeout, timeUnit)) {
        Thread.onSpinWait();
      }
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new RuntimeException(e);
    }
  }
}
