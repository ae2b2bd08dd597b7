package com.intellij.lang.javascript.psi.controlflow.instruction;

import com.intellij.codeInsight.controlflow.ControlFlowBuilder;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import org.jetbrains.annotations.NotNull;

/** A push or unshift call; the expression is the called method reference, e.g. {@code a.push}. */
public class JSArrayModificationInstruction extends JSModificationInstruction {
  public JSArrayModificationInstruction(@NotNull ControlFlowBuilder builder, @NotNull JSCallExpression call, @NotNull JSExpression methodExpression) {
    super(builder, call, methodExpression);
  }
}
