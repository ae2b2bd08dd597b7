// Stand-in for the host: one item of the completion list.
package com.intellij.codeInsight.lookup;

import org.jetbrains.annotations.NotNull;

public abstract class LookupElement {
  public static final LookupElement[] EMPTY_ARRAY = new LookupElement[0];

  public abstract @NotNull String getLookupString();

  public @NotNull Object getObject() {
    return this;
  }

  @Override
  public String toString() {
    return getLookupString();
  }
}
