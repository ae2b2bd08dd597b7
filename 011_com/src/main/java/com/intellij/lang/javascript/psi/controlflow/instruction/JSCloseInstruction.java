package com.intellij.lang.javascript.psi.controlflow.instruction;

import com.intellij.codeInsight.controlflow.ControlFlowBuilder;
import com.intellij.codeInsight.controlflow.impl.InstructionImpl;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/** The end of an element whose inside the flow does not walk (a class after its extends and implements lists). */
public class JSCloseInstruction extends InstructionImpl {
  public JSCloseInstruction(@NotNull ControlFlowBuilder builder, @NotNull PsiElement element) {
    super(builder, element);
  }
}
