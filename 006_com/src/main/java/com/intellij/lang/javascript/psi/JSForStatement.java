package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

/** A for loop with initialization, condition and update: for (a; b; c). */
public interface JSForStatement extends JSLoopStatement, JSConditionOwner {
  /** The initialization where it is an expression, or null. */
  @Nullable
  JSExpression getInitialization();

  /** The initialization where it declares variables, or null. */
  @Nullable
  JSVarStatement getVarDeclaration();

  @Nullable
  JSExpression getUpdate();
  @Override
  @org.jetbrains.annotations.Nullable
  JSExpression getCondition();

}
