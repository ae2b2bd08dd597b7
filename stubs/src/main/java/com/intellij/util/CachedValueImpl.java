// Stand-in for the host: a cached value not tied to the PSI; here it is computed on every read.
package com.intellij.util;

import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import org.jetbrains.annotations.NotNull;

public class CachedValueImpl<T> implements CachedValue<T> {
  private final CachedValueProvider<T> myProvider;

  public CachedValueImpl(@NotNull CachedValueProvider<T> provider) {
    myProvider = provider;
  }

  @Override
  public T getValue() {
    CachedValueProvider.Result<T> result = myProvider.compute();
    return result == null ? null : result.getValue();
  }
}
