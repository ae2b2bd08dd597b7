// Stand-in for the host: a progress indicator of its own over another one; it is canceled when either is.
package com.intellij.concurrency;

import com.intellij.openapi.progress.ProgressIndicator;
import org.jetbrains.annotations.NotNull;

public class SensitiveProgressWrapper implements ProgressIndicator {
  private final ProgressIndicator myOriginal;
  private volatile boolean myCanceled;

  public SensitiveProgressWrapper(@NotNull ProgressIndicator original) {
    myOriginal = original;
  }

  public @NotNull ProgressIndicator getOriginalProgressIndicator() {
    return myOriginal;
  }

  @Override
  public void cancel() {
    myCanceled = true;
  }

  @Override
  public boolean isCanceled() {
    return myCanceled || myOriginal.isCanceled();
  }
}
