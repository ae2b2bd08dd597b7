// Stand-in for the host: a value known on this machine and on the target, each side perhaps only later.
package com.intellij.execution.target.value;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.AsyncPromise;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

public interface TargetValue<T> {
  @NotNull Promise<T> getLocalValue();

  @NotNull Promise<T> getTargetValue();

  /** The same value on both sides, known now. */
  static <T> @NotNull TargetValue<T> fixed(@Nullable T value) {
    Promise<T> promise = Promises.resolvedPromise(value);
    return create(promise, promise);
  }

  /** No value (null) on both sides. */
  static <T> @NotNull TargetValue<T> empty() {
    return fixed(null);
  }

  static <T> @NotNull TargetValue<T> create(@NotNull Promise<T> localValue, @NotNull Promise<T> targetValue) {
    return new TargetValue<>() {
      @Override
      public @NotNull Promise<T> getLocalValue() {
        return localValue;
      }

      @Override
      public @NotNull Promise<T> getTargetValue() {
        return targetValue;
      }
    };
  }

  /** The value of each side mapped by the function. */
  static <T, V> @NotNull TargetValue<V> map(@NotNull TargetValue<T> value, @NotNull Function<? super T, ? extends V> mapper) {
    return create(value.getLocalValue().then(mapper), value.getTargetValue().then(mapper));
  }

  /** One value joined from all the values of each side, once every one of them is known; fails if one fails. */
  static <T, V> @NotNull TargetValue<V> composite(@NotNull Collection<? extends TargetValue<T>> values,
                                                  @NotNull Function<? super Collection<T>, ? extends V> joiner) {
    List<Promise<T>> local = new ArrayList<>();
    List<Promise<T>> target = new ArrayList<>();
    for (TargetValue<T> value : values) {
      local.add(value.getLocalValue());
      target.add(value.getTargetValue());
    }
    return create(joinAll(local, joiner), joinAll(target, joiner));
  }

  private static <T, V> @NotNull Promise<V> joinAll(@NotNull List<Promise<T>> promises,
                                                    @NotNull Function<? super Collection<T>, ? extends V> joiner) {
    AsyncPromise<V> result = new AsyncPromise<>();
    List<T> collected = new ArrayList<>(promises.size());
    for (int i = 0; i < promises.size(); i++) collected.add(null);
    AtomicInteger remaining = new AtomicInteger(promises.size());
    if (promises.isEmpty()) {
      result.setResult(joiner.apply(collected));
    }
    for (int i = 0; i < promises.size(); i++) {
      int index = i;
      Promise<T> promise = promises.get(i);
      promise.onError(error -> result.setError(error));
      promise.then(value -> {
        synchronized (collected) {
          collected.set(index, value);
        }
        if (remaining.decrementAndGet() == 0) {
          try {
            result.setResult(joiner.apply(collected));
          }
          catch (Throwable t) {
            result.setError(t);
          }
        }
        return null;
      });
    }
    return result;
  }
}
