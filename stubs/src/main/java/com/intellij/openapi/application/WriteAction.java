// Stand-in for the host: a piece of work that changes the model (run at once here).
package com.intellij.openapi.application;

import org.jetbrains.annotations.NotNull;

public abstract class WriteAction<T> {
  protected abstract void run(@NotNull Result<T> result) throws Throwable;

  public RunResult<T> execute() {
    RunResult<T> result = executeSilently();
    if (result.hasException()) throw new RuntimeException(result.getThrowable());
    return result;
  }

  public RunResult<T> executeSilently() {
    RunResult<T> result = new RunResult<>();
    try {
      run(result);
    }
    catch (Throwable t) {
      result.setThrowable(t);
    }
    return result;
  }

  /** Takes the write lock: there is none here, so the token releases nothing. */
  public static @NotNull AccessToken start() {
    return AccessToken.EMPTY_ACCESS_TOKEN;
  }

  public static <T, E extends Throwable> T compute(@NotNull com.intellij.openapi.util.ThrowableComputable<T, E> action) throws E {
    return action.compute();
  }

  /** Runs the computation at once (no event thread to wait for here). */
  public static <T, E extends Throwable> T computeAndWait(@NotNull com.intellij.openapi.util.ThrowableComputable<T, E> action) throws E {
    return action.compute();
  }

  public static <E extends Throwable> void run(@NotNull com.intellij.util.ThrowableRunnable<E> action) throws E {
    action.run();
  }
}
