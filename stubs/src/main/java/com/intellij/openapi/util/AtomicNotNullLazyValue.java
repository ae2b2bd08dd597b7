// Stand-in for the host: a value computed once on first use, thread-safely.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

public abstract class AtomicNotNullLazyValue<T> extends NotNullLazyValue<T> {
  @Override
  public synchronized @NotNull T getValue() {
    return super.getValue();
  }

  public static <T> @NotNull AtomicNotNullLazyValue<T> createValue(@NotNull java.util.function.Supplier<? extends T> supplier) {
    return new AtomicNotNullLazyValue<T>() {
      @Override
      protected @NotNull T compute() {
        return supplier.get();
      }
    };
  }
}
