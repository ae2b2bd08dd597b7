package com.intellij.lang.javascript.psi.controlflow.instruction;

import com.intellij.codeInsight.controlflow.ControlFlowBuilder;
import com.intellij.codeInsight.controlflow.impl.InstructionImpl;
import org.jetbrains.annotations.NotNull;

/** The end of the statements of a case clause that did not end abruptly: it falls through into the next clause. */
public class JSCaseBlockEndInstruction extends InstructionImpl {
  @NotNull private final JSCaseBlockInstruction myStartBlock;

  public JSCaseBlockEndInstruction(@NotNull ControlFlowBuilder builder, @NotNull JSCaseBlockInstruction startBlock) {
    super(builder, startBlock.getElement());
    myStartBlock = startBlock;
  }

  @NotNull
  public JSCaseBlockInstruction getStartBlock() {
    return myStartBlock;
  }
}
