// Stand-in for the host: the progress indicator of a task shown in the status bar (shown nowhere here).
package com.intellij.openapi.progress.impl;

import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.PerformInBackgroundOption;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nullable;

public class BackgroundableProcessIndicator extends EmptyProgressIndicator implements com.intellij.openapi.Disposable {
  /**
   * Uses only the title, and the inherited setText stores nothing, so getText stays null, unlike
   * IntelliJ, which keeps the title.
   */
  public BackgroundableProcessIndicator(@Nullable Project project, String progressTitle, @org.jetbrains.annotations.NotNull String cancelButtonText,
                                        @Nullable String backgroundStopTooltip, boolean cancellable) {
    setText(progressTitle);
  }

  public BackgroundableProcessIndicator(@Nullable Project project, String progressTitle, @Nullable PerformInBackgroundOption option,
                                        @Nullable String cancelButtonText, boolean cancellable) {
    setText(progressTitle);
  }

  public BackgroundableProcessIndicator(@Nullable Project project, String progressTitle, @Nullable PerformInBackgroundOption option,
                                        @Nullable String cancelButtonText, @Nullable String backgroundStopTooltip, boolean cancellable) {
    setText(progressTitle);
  }

  public void start() {
  }

  public void processFinish() {
  }

  @Override
  public void dispose() {
  }
}
