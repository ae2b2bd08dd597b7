package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

/** An element that takes one of two branches by its condition: the if statement, the conditional expression. */
public interface JSThenableElement<T extends JSElement> extends JSConditionOwner {
  @Nullable
  T getThenBranch();

  @Nullable
  T getElseBranch();
}
