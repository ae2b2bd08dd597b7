// Stand-in for the host: a value computed once, on first use; may be null.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class NullableLazyValue<T> {
  private boolean myComputed;
  private T myValue;

  public @Nullable T getValue() {
    if (!myComputed) {
      myValue = compute();
      myComputed = true;
    }
    return myValue;
  }

  /**
   * Not abstract here, so a subclass that leaves it out gets null, while the host's class makes
   * every subclass implement compute.
   */
  protected @Nullable T compute() {
    return null;
  }

  public static @NotNull <T> NullableLazyValue<T> createValue(@NotNull Computable<? extends T> computable) {
    return new NullableLazyValue<>() {
      @Override
      protected T compute() {
        return computable.compute();
      }
    };
  }

  public static @NotNull <T> NullableLazyValue<T> atomicLazyNullable(@NotNull Computable<? extends T> computable) {
    return new NullableLazyValue<>() {
      private boolean myComputed;
      private T myValue;

      @Override
      public synchronized T getValue() {
        if (!myComputed) {
          myValue = computable.compute();
          myComputed = true;
        }
        return myValue;
      }
    };
  }
}
