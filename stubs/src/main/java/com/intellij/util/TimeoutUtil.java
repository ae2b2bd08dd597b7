// Stand-in for the host: timing helpers.
package com.intellij.util;

public final class TimeoutUtil {
  private TimeoutUtil() {
  }

  public static long getDurationMillis(long startNanoTime) {
    return (System.nanoTime() - startNanoTime) / 1_000_000;
  }

  public static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
