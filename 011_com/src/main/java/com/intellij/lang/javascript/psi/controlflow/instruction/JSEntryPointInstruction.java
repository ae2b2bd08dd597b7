/*
 * Opens the control flow of a scope with a node that remembers which scope the flow belongs to.
 * Its PSI element may be null but the scope may not, so getScope needs no null check.
 */
package com.intellij.lang.javascript.psi.controlflow.instruction;

import com.intellij.codeInsight.controlflow.ControlFlowBuilder;
import com.intellij.codeInsight.controlflow.impl.InstructionImpl;
import com.intellij.lang.javascript.psi.JSControlFlowScope;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The first node of the flow of a scope. */
public class JSEntryPointInstruction extends InstructionImpl {
  @NotNull private final JSControlFlowScope myScope;

  public JSEntryPointInstruction(@NotNull ControlFlowBuilder builder, @Nullable PsiElement element, @NotNull JSControlFlowScope scope) {
    super(builder, element);
    myScope = scope;
  }

  @NotNull
  public JSControlFlowScope getScope() {
    return myScope;
  }
}
