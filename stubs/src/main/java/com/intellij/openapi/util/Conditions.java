// Stand-in for the host: common conditions.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

/**
 * Builds conditions as lambdas that test each value when called; instanceOf with no classes
 * matches nothing, and and() skips c2 once c1 fails.
 */
public final class Conditions {
  /** True when both conditions are. */
  public static @NotNull <T> Condition<T> and(@NotNull Condition<? super T> c1, @NotNull Condition<? super T> c2) {
    return t -> c1.value(t) && c2.value(t);
  }

  public static @NotNull <T> Condition<T> notNull() {
    return t -> t != null;
  }

  public static @NotNull <T> Condition<T> alwaysTrue() {
    return t -> true;
  }

  public static @NotNull <T> Condition<T> alwaysFalse() {
    return t -> false;
  }

  @SafeVarargs
  public static @NotNull <T> Condition<T> instanceOf(@NotNull Class<? extends T> @NotNull ... classes) {
    return t -> {
      for (Class<?> aClass : classes) {
        if (aClass.isInstance(t)) return true;
      }
      return false;
    };
  }

  public static @NotNull <T> Condition<T> notInstanceOf(@NotNull Class<?> aClass) {
    return t -> !aClass.isInstance(t);
  }

  public static @NotNull <T> Condition<T> equalTo(@org.jetbrains.annotations.Nullable Object value) {
    return t -> java.util.Objects.equals(t, value);
  }

  public static @NotNull <A, B> Condition<A> compose(@NotNull com.intellij.util.Function<? super A, B> function, @NotNull Condition<? super B> condition) {
    return a -> condition.value(function.fun(a));
  }
}
