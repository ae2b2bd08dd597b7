// Stand-in for the host: a read action that yields to writes; here it computes on the executor and hands the result on at once.
package com.intellij.openapi.application;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.concurrency.AsyncPromise;
import org.jetbrains.concurrency.CancellablePromise;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

public final class NonBlockingReadAction<T> {
  private final Callable<? extends T> myComputation;
  private Consumer<? super T> myUiConsumer;
  private java.util.function.BooleanSupplier myExpireCondition;

  NonBlockingReadAction(@NotNull Callable<? extends T> computation) {
    myComputation = computation;
  }

  /** Waits for the indexes (always ready here). */
  public @NotNull NonBlockingReadAction<T> inSmartMode(@NotNull Project project) {
    return this;
  }

  /** Merges submissions sharing equal keys; each runs here on its own. */
  public @NotNull NonBlockingReadAction<T> coalesceBy(Object @NotNull ... equality) {
    return this;
  }

  /** The computation is dropped when the condition holds as it is about to run. */
  public @NotNull NonBlockingReadAction<T> expireWhen(@NotNull java.util.function.BooleanSupplier expireCondition) {
    myExpireCondition = expireCondition;
    return this;
  }

  public @NotNull NonBlockingReadAction<T> finishOnUiThread(@NotNull ModalityState modality, @NotNull Consumer<? super T> uiThreadAction) {
    myUiConsumer = uiThreadAction;
    return this;
  }

  public @NotNull CancellablePromise<T> submit(@NotNull Executor backgroundThreadExecutor) {
    AsyncPromise<T> promise = new AsyncPromise<>();
    backgroundThreadExecutor.execute(() -> {
      try {
        if (myExpireCondition != null && myExpireCondition.getAsBoolean()) {
          promise.setError("expired");
          return;
        }
        T result = myComputation.call();
        if (myUiConsumer != null) myUiConsumer.accept(result);
        promise.setResult(result);
      }
      catch (Exception e) {
        promise.setError(String.valueOf(e.getMessage()));
      }
    });
    return promise;
  }
}
