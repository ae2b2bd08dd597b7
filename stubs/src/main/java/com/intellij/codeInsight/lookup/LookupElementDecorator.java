// Stand-in for the host: a completion item that wraps another one.
package com.intellij.codeInsight.lookup;

import org.jetbrains.annotations.NotNull;

/**
 * Unlike the platform, rendering is not passed to the wrapped item; only its lookup string is
 * shown.
 */
public abstract class LookupElementDecorator<T extends LookupElement> extends LookupElement {
  private final T myDelegate;

  protected LookupElementDecorator(@NotNull T delegate) {
    myDelegate = delegate;
  }

  public @NotNull T getDelegate() {
    return myDelegate;
  }

  @Override
  public @NotNull String getLookupString() {
    return myDelegate.getLookupString();
  }

  @Override
  public @NotNull Object getObject() {
    return myDelegate.getObject();
  }
}
