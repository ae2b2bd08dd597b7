// Stand-in for the host: runs callbacks when memory runs low (here: never).
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;
import org.jetbrains.annotations.NotNull;

public final class LowMemoryWatcher {
  private LowMemoryWatcher() {
  }

  public static void register(@NotNull Runnable runnable, @NotNull Disposable parentDisposable) {
  }

  @NotNull
  public static LowMemoryWatcher register(@NotNull Runnable runnable) {
    return new LowMemoryWatcher();
  }

  public void stop() {
  }

  /** Runs nothing here: memory never runs low. */
  public static void register(@NotNull Runnable runnable, @NotNull LowMemoryWatcherType notificationType,
                              @NotNull Disposable parentDisposable) {
  }

  /** When a callback runs: here only the kind the program asks for. */
  public enum LowMemoryWatcherType {
    ONLY_AFTER_GC
  }
}
