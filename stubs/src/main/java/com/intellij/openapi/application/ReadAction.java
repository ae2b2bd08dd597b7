// Stand-in for the host: a piece of work that reads the model (run at once here).
package com.intellij.openapi.application;

import org.jetbrains.annotations.NotNull;

public abstract class ReadAction<T> {
  protected abstract void run(@NotNull Result<T> result) throws Throwable;

  public RunResult<T> execute() {
    RunResult<T> result = new RunResult<>();
    try {
      run(result);
    }
    catch (RuntimeException | Error e) {
      throw e;
    }
    catch (Throwable t) {
      throw new RuntimeException(t);
    }
    return result;
  }

  public static <T, E extends Throwable> T compute(@NotNull com.intellij.openapi.util.ThrowableComputable<T, E> action) throws E {
    return action.compute();
  }

  /** Runs the action under the read lock, blocking until it can; this host has no lock to wait for. */
  public static <T, E extends Throwable> T computeBlocking(@NotNull com.intellij.openapi.util.ThrowableComputable<T, E> action) throws E {
    return action.compute();
  }

  /** A read action that yields to writes (see NonBlockingReadAction). */
  public static <T> @NotNull NonBlockingReadAction<T> nonBlocking(@NotNull java.util.concurrent.Callable<? extends T> task) {
    return new NonBlockingReadAction<>(task);
  }

  /** A read action with no result that yields to writes. */
  public static @NotNull NonBlockingReadAction<Void> nonBlocking(@NotNull Runnable task) {
    return new NonBlockingReadAction<>(() -> {
      task.run();
      return null;
    });
  }

  /** Runs the action under the read lock; this host has no lock to take. */
  public static <E extends Throwable> void run(@NotNull com.intellij.util.ThrowableRunnable<E> action) throws E {
    action.run();
  }
}
