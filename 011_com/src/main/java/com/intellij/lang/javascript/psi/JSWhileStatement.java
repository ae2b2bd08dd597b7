/*
 * Declares the PSI shape of a while loop, whose condition may be absent.
 */
package com.intellij.lang.javascript.psi;

/** A while loop. */
public interface JSWhileStatement extends JSLoopStatement, JSConditionOwner {
  @Override
  @org.jetbrains.annotations.Nullable
  JSExpression getCondition();

}
