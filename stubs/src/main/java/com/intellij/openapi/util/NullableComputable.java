// Stand-in for the host: a computation whose result may be null.
package com.intellij.openapi.util;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface NullableComputable<T> extends Computable<T> {
  @Override
  @Nullable T compute();
}
