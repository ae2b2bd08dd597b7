package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

/** An element with a condition: if, while, do-while, for, the conditional expression. */
public interface JSConditionOwner extends JSElement {
  @Nullable
  JSExpression getCondition();
}
