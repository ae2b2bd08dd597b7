// Stand-in for the host: a named marker node of a control-flow graph.
package com.intellij.codeInsight.controlflow.impl;

import com.intellij.codeInsight.controlflow.ControlFlowBuilder;
import com.intellij.codeInsight.controlflow.TransparentInstruction;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TransparentInstructionImpl extends InstructionImpl implements TransparentInstruction {
  private final String myMarkerName;

  public TransparentInstructionImpl(@NotNull ControlFlowBuilder builder, @Nullable PsiElement element, @NotNull String markerName) {
    super(builder, element);
    myMarkerName = markerName;
  }

  @NotNull
  @Override
  protected String getElementPresentation() {
    return myMarkerName + " " + super.getElementPresentation();
  }
}
