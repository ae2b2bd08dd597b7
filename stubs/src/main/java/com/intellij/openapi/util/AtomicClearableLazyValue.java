// Stand-in for the host: a value computed on first use and computed again after drop().
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

import java.util.function.Supplier;

public abstract class AtomicClearableLazyValue<T> extends ClearableLazyValue<T> {
  public static @NotNull <T> AtomicClearableLazyValue<T> create(@NotNull Supplier<? extends T> computable) {
    return new AtomicClearableLazyValue<T>() {
      @Override
      protected @NotNull T compute() {
        return computable.get();
      }
    };
  }
}
