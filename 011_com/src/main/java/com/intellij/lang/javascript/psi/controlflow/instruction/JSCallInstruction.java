package com.intellij.lang.javascript.psi.controlflow.instruction;

import com.intellij.codeInsight.controlflow.ControlFlowBuilder;
import com.intellij.codeInsight.highlighting.ReadWriteAccessDetector;
import com.intellij.lang.javascript.psi.JSCallExpression;
import org.jetbrains.annotations.NotNull;

/** A call: it reads no name, but may change what the names hold. */
public class JSCallInstruction extends JSReadWriteInstruction {
  public JSCallInstruction(@NotNull ControlFlowBuilder builder, @NotNull JSCallExpression call) {
    super(builder, call, ReadWriteAccessDetector.Access.Read, null);
  }

  @Override
  public boolean isCall() {
    return true;
  }
}
