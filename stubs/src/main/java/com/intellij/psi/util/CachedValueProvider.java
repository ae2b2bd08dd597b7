// Stand-in for the host: computes a value to be cached with its dependencies.
package com.intellij.psi.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface CachedValueProvider<T> {
  @Nullable Result<T> compute();

  class Result<T> {
    private final T myValue;
    private final Object[] myDependencies;

    public Result(@Nullable T value, Object @NotNull ... dependencies) {
      myValue = value;
      // The dependencies are stored but never read here, whereas IntelliJ uses them to drop a
      // cached value.
      myDependencies = dependencies;
    }

    public static <T> Result<T> create(@Nullable T value, Object @NotNull ... dependencies) {
      return new Result<>(value, dependencies);
    }

    public static <T> Result<T> create(@Nullable T value, @NotNull java.util.Collection<?> dependencies) {
      return new Result<>(value, dependencies.toArray());
    }

    public T getValue() {
      return myValue;
    }
  }
}
