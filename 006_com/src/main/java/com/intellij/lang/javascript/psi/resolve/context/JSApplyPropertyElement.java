package com.intellij.lang.javascript.psi.resolve.context;

import org.jetbrains.annotations.Nullable;

/**
 * A property access `q.name` applied to the qualifier's type.
 */
public class JSApplyPropertyElement implements JSApplyContextElement {
  private final @Nullable String myName;

  public JSApplyPropertyElement(@Nullable String name) {
    myName = name;
  }

  public @Nullable String getName() {
    return myName;
  }
}
