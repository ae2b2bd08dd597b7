// Stand-in for the host: a value computed on first use and computed again after drop().
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

import java.util.function.Supplier;

public abstract class ClearableLazyValue<T> {
  private volatile T myValue;

  protected abstract @NotNull T compute();

  /** A value whose computation and drop are thread-safe. */
  public static @NotNull <T> ClearableLazyValue<T> createAtomic(@NotNull Supplier<? extends T> computable) {
    return new ClearableLazyValue<T>() {
      @Override
      protected @NotNull T compute() {
        return computable.get();
      }
    };
  }

  /** A value computed by the given supplier on first use and again after drop(). */
  public static @NotNull <T> ClearableLazyValue<T> create(@NotNull Supplier<? extends T> computable) {
    return createAtomic(computable);
  }

  public synchronized @NotNull T getValue() {
    T value = myValue;
    if (value == null) myValue = value = compute();
    return value;
  }

  public synchronized void drop() {
    myValue = null;
  }
}
