// Stand-in for the host: look-ups in a control-flow graph.
package com.intellij.codeInsight.controlflow;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public final class ControlFlowUtil {
  private ControlFlowUtil() {
  }

  /** The index of the first instruction of the element, or -1. */
  public static int findInstructionNumberByElement(@NotNull Instruction[] flow, PsiElement element) {
    for (int i = 0; i < flow.length; i++) {
      if (element == flow[i].getElement()) return i;
    }
    return -1;
  }
}
