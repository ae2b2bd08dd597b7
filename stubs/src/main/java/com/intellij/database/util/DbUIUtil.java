// Stand-in for the host: UI helpers of the database tool.
package com.intellij.database.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.SwingUtilities;

public final class DbUIUtil {
  public static void invokeLaterIfNeeded(@NotNull Runnable runnable) {
    if (SwingUtilities.isEventDispatchThread()) runnable.run();
    else SwingUtilities.invokeLater(runnable);
  }

  /** Runs the task on a pooled thread and waits for it to finish. */
  public static void invokeOnPooledThreadSync(@NotNull Runnable runnable) {
    java.util.concurrent.CompletableFuture.runAsync(runnable).join();
  }
}
