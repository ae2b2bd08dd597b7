// Stand-in for the host: a value computed on first use.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

/**
 * The first getValue or get call computes and caches the value; calls are not synchronized.
 */
public abstract class NotNullLazyValue<T> {
  private T myValue;

  protected abstract @NotNull T compute();

  public static @NotNull <T> NotNullLazyValue<T> createValue(@NotNull java.util.function.Supplier<? extends T> supplier) {
    return lazy(supplier);
  }

  public static @NotNull <T> NotNullLazyValue<T> lazy(@NotNull java.util.function.Supplier<? extends T> supplier) {
    return new NotNullLazyValue<T>() {
      @Override
      protected @NotNull T compute() {
        return supplier.get();
      }
    };
  }

  public @NotNull T getValue() {
    if (myValue == null) myValue = compute();
    return myValue;
  }

  public @NotNull T get() {
    return getValue();
  }
}
