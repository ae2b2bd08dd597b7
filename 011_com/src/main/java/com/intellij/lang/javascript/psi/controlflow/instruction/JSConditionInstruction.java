/*
 * Stands for one outcome of a condition expression. It holds the boolean that outcome stands for
 * and what is statically known of the condition, so the graph can tell whether the outcome is ever
 * taken; JSBranchInstruction shares ConditionState and the same rule.
 */
package com.intellij.lang.javascript.psi.controlflow.instruction;

import com.intellij.codeInsight.controlflow.impl.DetachedInstructionImpl;
import com.intellij.lang.javascript.psi.JSExpression;
import org.jetbrains.annotations.NotNull;

/** The flow after a condition, taken when the condition has the given value. */
public class JSConditionInstruction extends DetachedInstructionImpl implements JSInstructionWithReachability {
  public enum ConditionState {
    CONDITION_ALWAYS_TRUE, CONDITION_ALWAYS_FALSE, UNKNOWN;

    @NotNull
    public static ConditionState toCondition(boolean value) {
      // Maps a boolean to its always-state: true gives CONDITION_ALWAYS_TRUE, false gives
      // CONDITION_ALWAYS_FALSE.
      return value ? CONDITION_ALWAYS_TRUE : CONDITION_ALWAYS_FALSE;
    }
  }

  private final boolean myValue;
  @NotNull private final ConditionState myState;

  public JSConditionInstruction(@NotNull JSExpression condition, boolean value, @NotNull ConditionState state) {
    super(condition);
    myValue = value;
    myState = state;
  }

  public boolean getValue() {
    return myValue;
  }

  @Override
  public boolean isReachable() {
    // UNKNOWN keeps both outcomes reachable; a condition that is always true makes the false
    // outcome unreachable.
    return myState == ConditionState.UNKNOWN || myState == ConditionState.toCondition(myValue);
  }
}
