// Stand-in for the host: the progress of preparing a target environment, which may be stopped with an error.
package com.intellij.execution.target;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TargetProgressIndicator {
  boolean isCanceled();

  void stop();

  boolean isStopped();

  void stopWithErrorMessage(@NotNull String text);

  /** The error the preparation was stopped with, if any. */
  @Nullable String getErrorMessage();
}
