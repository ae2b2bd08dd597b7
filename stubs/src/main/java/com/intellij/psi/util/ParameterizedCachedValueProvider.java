// Stand-in for the host: computes a cached value from a parameter.
package com.intellij.psi.util;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface ParameterizedCachedValueProvider<T, P> {
  @Nullable CachedValueProvider.Result<T> compute(P param);
}
