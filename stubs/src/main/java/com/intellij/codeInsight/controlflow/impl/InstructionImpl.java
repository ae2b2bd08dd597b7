// Stand-in for the host: a control-flow node numbered by the builder that makes it.
package com.intellij.codeInsight.controlflow.impl;

import com.intellij.codeInsight.controlflow.ControlFlowBuilder;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InstructionImpl extends InstructionBaseImpl {
  protected final int myNumber;

  public InstructionImpl(@NotNull ControlFlowBuilder builder, @Nullable PsiElement element) {
    super(element);
    myNumber = builder.instructionCount++;
  }

  @Override
  public final int num() {
    return myNumber;
  }
}
