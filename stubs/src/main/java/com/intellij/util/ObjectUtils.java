// Stand-in for the host: object helpers.
package com.intellij.util;

import org.jetbrains.annotations.Nullable;

public final class ObjectUtils {
  /** A marker object standing for null where null cannot be stored. */
  public static final Object NULL = new Object() {
    @Override
    public String toString() {
      return "ObjectUtils.NULL";
    }
  };

  public static <T> @Nullable T tryCast(@Nullable Object obj, Class<T> clazz) {
    return clazz.isInstance(obj) ? clazz.cast(obj) : null;
  }

  public static <T, R> @Nullable R doIfNotNull(@Nullable T obj, @org.jetbrains.annotations.NotNull java.util.function.Function<? super T, ? extends R> function) {
    return obj == null ? null : function.apply(obj);
  }

  public static <T> @org.jetbrains.annotations.NotNull T notNull(@Nullable T value) {
    if (value == null) throw new NullPointerException();
    return value;
  }

  public static <T> @org.jetbrains.annotations.NotNull T assertNotNull(@org.jetbrains.annotations.Nullable T t) {
    if (t == null) throw new AssertionError();
    return t;
  }

  public static <T> @Nullable T chooseNotNull(@Nullable T t1, @Nullable T t2) {
    return t1 == null ? t2 : t1;
  }

  public static <T> @org.jetbrains.annotations.NotNull T notNull(@Nullable T value, @org.jetbrains.annotations.NotNull T defaultValue) {
    return value == null ? defaultValue : value;
  }

  /** The first of the values that is not null, or null. */
  @SafeVarargs
  public static <T> @Nullable T coalesce(@Nullable T... values) {
    for (T value : values) if (value != null) return value;
    return null;
  }

  public static <T, R> @Nullable R doIfCast(@Nullable Object obj, @org.jetbrains.annotations.NotNull Class<T> clazz, @org.jetbrains.annotations.NotNull java.util.function.Function<? super T, ? extends R> function) {
    return clazz.isInstance(obj) ? function.apply(clazz.cast(obj)) : null;
  }

  public static <T> void consumeIfNotNull(@Nullable T obj, @org.jetbrains.annotations.NotNull java.util.function.Consumer<? super T> consumer) {
    if (obj != null) consumer.accept(obj);
  }
}
