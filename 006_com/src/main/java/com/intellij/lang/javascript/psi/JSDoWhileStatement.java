/*
 * Types a do-while loop; redeclaring getCondition settles the clash between the loop's null
 * default and the condition owner's abstract method.
 */
package com.intellij.lang.javascript.psi;

/** A do-while loop. */
public interface JSDoWhileStatement extends JSLoopStatement, JSConditionOwner {
  @Override
  @org.jetbrains.annotations.Nullable
  JSExpression getCondition();

}
