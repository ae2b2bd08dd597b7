// Stand-in for the host: a value computed on first use, shared between threads.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

public abstract class VolatileNotNullLazyValue<T> extends NotNullLazyValue<T> {
  public static @NotNull <T> VolatileNotNullLazyValue<T> createValue(@NotNull java.util.function.Supplier<? extends T> supplier) {
    return new VolatileNotNullLazyValue<T>() {
      @Override
      protected @NotNull T compute() {
        return supplier.get();
      }
    };
  }
}
