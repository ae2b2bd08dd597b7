// Stand-in for the host: the tabs of the Run tool window (shows nothing here).
package com.intellij.execution.ui;

import com.intellij.execution.Executor;
import org.jetbrains.annotations.NotNull;

public class RunContentManager {
  public void showRunContent(@NotNull Executor executor, @NotNull RunContentDescriptor descriptor) {
  }
}
