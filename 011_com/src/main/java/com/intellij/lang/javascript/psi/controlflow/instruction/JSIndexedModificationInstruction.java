package com.intellij.lang.javascript.psi.controlflow.instruction;

import com.intellij.codeInsight.controlflow.ControlFlowBuilder;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import org.jetbrains.annotations.NotNull;

/** An assignment to an indexed element, {@code a[i] = v}; the expression is the qualifier {@code a}. */
public class JSIndexedModificationInstruction extends JSModificationInstruction {
  public JSIndexedModificationInstruction(@NotNull ControlFlowBuilder builder, @NotNull JSAssignmentExpression assignment, @NotNull JSExpression qualifier) {
    super(builder, assignment, qualifier);
  }
}
