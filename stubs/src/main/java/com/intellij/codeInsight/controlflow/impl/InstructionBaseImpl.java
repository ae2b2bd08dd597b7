// Stand-in for the host: the element and the edges of a control-flow node.
package com.intellij.codeInsight.controlflow.impl;

import com.intellij.codeInsight.controlflow.Instruction;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class InstructionBaseImpl implements Instruction {
  private final PsiElement myElement;
  private final List<Instruction> mySucc = new ArrayList<>();
  private final List<Instruction> myPred = new ArrayList<>();

  protected InstructionBaseImpl(@Nullable PsiElement element) {
    myElement = element;
  }

  @Override
  public @Nullable PsiElement getElement() {
    return myElement;
  }

  @Override
  public @NotNull Collection<Instruction> allSucc() {
    return mySucc;
  }

  @Override
  public @NotNull Collection<Instruction> allPred() {
    return myPred;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder().append(num()).append('(');
    for (int i = 0; i < mySucc.size(); i++) {
      if (i > 0) builder.append(',');
      builder.append(mySucc.get(i).num());
    }
    builder.append(") ").append(getElementPresentation());
    return builder.toString();
  }

  @NotNull
  protected String getElementPresentation() {
    return myElement == null ? "" : "element: " + myElement;
  }
}
