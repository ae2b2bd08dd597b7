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

  NonBlockingReadAction(@NotNull Callable<? extends T> computation) {
    myComputation = computation;
  }

  /** Waits for the indexes (always ready here). */
  public @NotNull NonBlockingReadAction<T> inSmartMode(@NotNull Project project) {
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
