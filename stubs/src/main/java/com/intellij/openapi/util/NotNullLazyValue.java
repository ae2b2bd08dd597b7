// Stand-in for the host: a value computed on first use.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

public abstract class NotNullLazyValue<T> {
  private T myValue;

  protected abstract @NotNull T compute();

  public @NotNull T getValue() {
    if (myValue == null) myValue = compute();
    return myValue;
  }
}
