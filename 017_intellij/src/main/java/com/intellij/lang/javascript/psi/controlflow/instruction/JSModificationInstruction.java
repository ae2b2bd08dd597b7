package com.intellij.lang.javascript.psi.controlflow.instruction;

import com.intellij.codeInsight.controlflow.ControlFlowBuilder;
import com.intellij.codeInsight.controlflow.impl.InstructionImpl;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/** A flow node where the value of an expression (an array) is changed in place. */
public abstract class JSModificationInstruction extends InstructionImpl {
  @NotNull private final JSExpression myExpression;

  protected JSModificationInstruction(@NotNull ControlFlowBuilder builder, @NotNull PsiElement element, @NotNull JSExpression expression) {
    super(builder, element);
    myExpression = expression;
  }

  @NotNull
  public JSExpression getExpression() {
    return myExpression;
  }
}
