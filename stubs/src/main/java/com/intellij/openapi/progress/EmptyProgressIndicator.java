// Stand-in for the host: a progress indicator that shows nothing and can be canceled.
package com.intellij.openapi.progress;

public class EmptyProgressIndicator implements ProgressIndicator {
  private volatile boolean myCanceled;

  @Override
  public void cancel() {
    myCanceled = true;
  }

  @Override
  public boolean isCanceled() {
    return myCanceled;
  }

  public static @org.jetbrains.annotations.NotNull ProgressIndicator notNullize(@org.jetbrains.annotations.Nullable ProgressIndicator indicator) {
    return indicator != null ? indicator : new EmptyProgressIndicator();
  }
}
