// Stand-in for the host: a value computed once on first use, thread-safely.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

public abstract class AtomicNotNullLazyValue<T> extends NotNullLazyValue<T> {
  @Override
  public synchronized @NotNull T getValue() {
    return super.getValue();
  }
}
