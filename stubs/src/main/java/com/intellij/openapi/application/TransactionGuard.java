// Stand-in for the host: runs model-changing work on the UI thread.
package com.intellij.openapi.application;

import com.intellij.openapi.Disposable;
import org.jetbrains.annotations.NotNull;

public abstract class TransactionGuard {
  /** Runs the work later on the UI thread. */
  public static void submitTransaction(@NotNull Disposable parentDisposable, @NotNull Runnable transaction) {
    ApplicationManager.getApplication().invokeLater(transaction);
  }
}
