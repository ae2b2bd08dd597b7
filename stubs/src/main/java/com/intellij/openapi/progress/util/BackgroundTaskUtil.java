// Stand-in for the host: helpers for background tasks.
package com.intellij.openapi.progress.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.util.messages.Topic;
import org.jetbrains.annotations.NotNull;

public final class BackgroundTaskUtil {
  private BackgroundTaskUtil() {
  }

  public static @NotNull <L> L syncPublisher(@NotNull Topic<L> topic) {
    return ApplicationManager.getApplication().getMessageBus().syncPublisher(topic);
  }

  /** Runs the task on the calling thread; no progress indicator here to cancel it with the parent. */
  public static void runUnderDisposeAwareIndicator(@NotNull com.intellij.openapi.Disposable parent, @NotNull Runnable task) {
    task.run();
  }
}
