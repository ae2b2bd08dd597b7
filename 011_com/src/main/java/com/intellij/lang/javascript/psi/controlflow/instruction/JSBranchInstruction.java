/*
 * Marks where a branch of an if, conditional, logical expression or loop begins in the control
 * flow graph, and decides whether that branch can be reached from the branch's value and what is
 * known of its condition.
 */
package com.intellij.lang.javascript.psi.controlflow.instruction;

import com.intellij.codeInsight.controlflow.impl.DetachedInstructionImpl;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/** The start of the branch that a construct takes when its condition has the given value. */
public class JSBranchInstruction extends DetachedInstructionImpl implements JSInstructionWithReachability {
  public enum BranchOwner { IF, CONDITIONAL_EXPRESSION, LOGICAL_EXPRESSION, FOR, WHILE }

  @NotNull private final BranchOwner myOwner;
  private final boolean myValue;
  @NotNull private final JSConditionInstruction.ConditionState myState;

  public JSBranchInstruction(@NotNull PsiElement element,
                             @NotNull BranchOwner owner,
                             boolean value,
                             @NotNull JSConditionInstruction.ConditionState state) {
    super(element);
    myOwner = owner;
    myValue = value;
    myState = state;
  }

  @Override
  public boolean isReachable() {
    // The branch is reachable when the condition is UNKNOWN, or when the condition always has the
    // branch's value. For example, the true branch of an always-false condition compares
    // CONDITION_ALWAYS_TRUE with CONDITION_ALWAYS_FALSE and is unreachable.
    return myState == JSConditionInstruction.ConditionState.UNKNOWN || myState == JSConditionInstruction.ConditionState.toCondition(myValue);
  }
}
