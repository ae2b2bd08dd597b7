// Stand-in for the host: a control-flow node made before its place in the flow is known; it gets its number when added.
package com.intellij.codeInsight.controlflow.impl;

import com.intellij.codeInsight.controlflow.ControlFlowBuilder;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DetachedInstructionImpl extends InstructionBaseImpl {
  private int myNumber = -1;

  public DetachedInstructionImpl(@Nullable PsiElement element) {
    super(element);
  }

  @Override
  public int num() {
    return myNumber;
  }

  /** Numbers the node and appends it to the instructions, with no edge. */
  public final void addToInstructions(@NotNull ControlFlowBuilder builder) {
    myNumber = builder.instructionCount++;
    builder.instructions.add(this);
  }

  /** Numbers the node and adds it after the builder's previous instruction; pending edges that end here are linked. */
  public final void addNode(@NotNull ControlFlowBuilder builder) {
    myNumber = builder.instructionCount++;
    builder.addNodeAndCheckPending(this);
  }
}
