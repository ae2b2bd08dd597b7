// Stand-in for the host: target progress over a plain progress indicator, whose cancelling it follows.
package com.intellij.execution.target;

import com.intellij.openapi.progress.ProgressIndicator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Cancelling is read from the wrapped indicator; the stopped flag and the error message are kept
 * only here.
 */
public class TargetProgressIndicatorAdapter implements TargetProgressIndicator {
  private final ProgressIndicator myIndicator;
  private volatile boolean myStopped;
  private volatile String myErrorMessage;

  public TargetProgressIndicatorAdapter(@NotNull ProgressIndicator indicator) {
    myIndicator = indicator;
  }

  @Override
  public boolean isCanceled() {
    return myIndicator.isCanceled();
  }

  @Override
  public void stop() {
    myStopped = true;
  }

  @Override
  public boolean isStopped() {
    return myStopped;
  }

  @Override
  public void stopWithErrorMessage(@NotNull String text) {
    myErrorMessage = text;
    stop();
  }

  @Override
  public @Nullable String getErrorMessage() {
    return myErrorMessage;
  }
}
