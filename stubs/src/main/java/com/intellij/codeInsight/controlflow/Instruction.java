// Stand-in for the host: a node of a control-flow graph.
package com.intellij.codeInsight.controlflow;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

public interface Instruction {
  @Nullable PsiElement getElement();

  /** The successors; the builder adds edges to this collection. */
  @NotNull Collection<Instruction> allSucc();

  /** The predecessors; the builder adds edges to this collection. */
  @NotNull Collection<Instruction> allPred();

  int num();
}
