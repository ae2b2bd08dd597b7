// Stand-in for the host: a value known on the target now and on this machine once the environment is prepared.
package com.intellij.execution.target.value;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.AsyncPromise;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;

public class DeferredLocalTargetValue<T> implements TargetValue<T> {
  private final AsyncPromise<T> myLocalValue = new AsyncPromise<>();
  private final Promise<T> myTargetValue;

  public DeferredLocalTargetValue(@Nullable T targetValue) {
    myTargetValue = Promises.resolvedPromise(targetValue);
  }

  public void resolve(@Nullable T localValue) {
    myLocalValue.setResult(localValue);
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
