// Stand-in for the host: a value known on this machine now and on the target once the environment is prepared.
package com.intellij.execution.target.value;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.AsyncPromise;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;

public class DeferredTargetValue<T> implements TargetValue<T> {
  private final Promise<T> myLocalValue;
  private final AsyncPromise<T> myTargetValue = new AsyncPromise<>();

  public DeferredTargetValue(@Nullable T localValue) {
    myLocalValue = Promises.resolvedPromise(localValue);
  }

  public void resolve(@Nullable T valueOnTarget) {
    myTargetValue.setResult(valueOnTarget);
  }

  public void resolveFailure(@NotNull Throwable t) {
    myTargetValue.setError(t);
  }

  /** The preparation was stopped: the value on the target will never be known. */
  public void stopProceeding() {
    myTargetValue.setError("Resolving the value on the target was stopped");
  }

  @Override
  public @NotNull Promise<T> getLocalValue() {
    return myLocalValue;
  }

  @Override
  public @NotNull Promise<T> getTargetValue() {
    return myTargetValue;
  }
}
