// Stand-in for the host: a value computed once, on first use, by one thread; may be null.
package com.intellij.openapi.util;

import org.jetbrains.annotations.Nullable;

public abstract class AtomicNullableLazyValue<T> extends NullableLazyValue<T> {
  @Override
  public synchronized @Nullable T getValue() {
    return super.getValue();
  }
}
