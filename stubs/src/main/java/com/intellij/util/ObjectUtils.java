// Stand-in for the host: object helpers.
package com.intellij.util;

import org.jetbrains.annotations.Nullable;

public final class ObjectUtils {
  public static <T> @Nullable T tryCast(@Nullable Object obj, Class<T> clazz) {
    return clazz.isInstance(obj) ? clazz.cast(obj) : null;
  }

  public static <T, R> @Nullable R doIfNotNull(@Nullable T obj, @org.jetbrains.annotations.NotNull java.util.function.Function<? super T, ? extends R> function) {
    return obj == null ? null : function.apply(obj);
  }
}
