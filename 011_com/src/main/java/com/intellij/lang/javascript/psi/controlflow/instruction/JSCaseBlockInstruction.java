package com.intellij.lang.javascript.psi.controlflow.instruction;

import com.intellij.codeInsight.controlflow.Instruction;
import com.intellij.codeInsight.controlflow.impl.DetachedInstructionImpl;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The start of the statements of the case clause with the given index; index -1 (on the switch itself) is the way
 * out when no clause matches.
 */
public class JSCaseBlockInstruction extends DetachedInstructionImpl {
  private final int myIndex;

  public JSCaseBlockInstruction(@NotNull PsiElement clauseOrSwitch, int index) {
    super(clauseOrSwitch);
    myIndex = index;
  }

  public int getIndex() {
    return myIndex;
  }

  @Nullable
  public JSSwitchStatement getSwitchStatement() {
    return PsiTreeUtil.getParentOfType(getElement(), JSSwitchStatement.class, false);
  }

  /** The first block of the run of clauses that falls through into this one (this block when none does). */
  @NotNull
  public JSCaseBlockInstruction getStartBlock() {
    for (Instruction pred : allPred()) {
      if (pred instanceof JSCaseBlockEndInstruction) {
        return ((JSCaseBlockEndInstruction)pred).getStartBlock().getStartBlock();
      }
    }
    return this;
  }
}
