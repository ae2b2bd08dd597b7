// Stand-in for the host: a pointer that restores a value (a symbol, a target) later.
package com.intellij.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Delegating pointers give null when the underlying pointer does, else restore from it; uroboros
 * pointers also pass themselves to the restoration.
 */
@FunctionalInterface
public interface Pointer<T> {
  @Nullable T dereference();

  static <T> @NotNull Pointer<T> hardPointer(@NotNull T value) {
    return () -> value;
  }

  static <T, U> @NotNull Pointer<T> delegatingPointer(@NotNull Pointer<? extends U> underlyingPointer,
                                                      @NotNull Function<? super U, ? extends T> restoration) {
    return () -> {
      U underlying = underlyingPointer.dereference();
      return underlying == null ? null : restoration.apply(underlying);
    };
  }

  static <T, U> @NotNull Pointer<T> uroborosPointer(@NotNull Pointer<? extends U> underlyingPointer,
                                                    @NotNull BiFunction<? super U, ? super Pointer<T>, ? extends T> restoration) {
    return new Pointer<>() {
      @Override
      public @Nullable T dereference() {
        U underlying = underlyingPointer.dereference();
        return underlying == null ? null : restoration.apply(underlying, this);
      }
    };
  }
}
