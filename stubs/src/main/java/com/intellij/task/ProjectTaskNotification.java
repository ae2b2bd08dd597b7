// Stand-in for the host: called when build tasks finish.
package com.intellij.task;

import org.jetbrains.annotations.NotNull;

public interface ProjectTaskNotification {
  default void finished(@NotNull ProjectTaskResult executionResult) {
  }
}
