// Stand-in for the host: makes arrays of a given element type.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface ArrayFactory<T> {
  T @NotNull [] create(int count);
}
