// Stand-in for the host: a queue that merges tasks queued within a time span (here each task runs when queued).
package com.intellij.util.ui.update;

import com.intellij.openapi.Disposable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;

public class MergingUpdateQueue {
  public MergingUpdateQueue(@NotNull String name,
                            int mergingTimeSpan,
                            boolean isActive,
                            @Nullable JComponent modalityStateComponent,
                            @Nullable Disposable parent,
                            @Nullable JComponent activationComponent,
                            boolean executeInDispatchThread) {
  }

  public void queue(@NotNull Update update) {
    update.run();
  }
}
