// Stand-in for the host: the outcome of a statement run: an error (left) or a value (right).
package com.intellij.database.dataSource.connection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Either<T> {
  private final T myValue;
  private final Throwable myError;

  private Either(@Nullable T value, @Nullable Throwable error) {
    myValue = value;
    myError = error;
  }

  public static <T> @NotNull Either<T> right(@Nullable T value) {
    return new Either<>(value, null);
  }

  public static <T> @NotNull Either<T> left(@NotNull Throwable error) {
    return new Either<>(null, error);
  }

  public boolean isLeft() {
    return myError != null;
  }

  /** The value, or null for an error. */
  public @Nullable T tryGet() {
    return myValue;
  }
}
