// Stand-in for the host: work that reports progress.
package com.intellij.openapi.progress;

import org.jetbrains.annotations.NotNull;

public interface Progressive {
  void run(@NotNull ProgressIndicator indicator);
}
