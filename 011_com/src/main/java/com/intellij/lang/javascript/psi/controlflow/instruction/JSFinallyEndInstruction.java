/*
 * Closes a finally block in the control flow with a detached, transparent node. addTransparentNode
 * adds it to the builder's graph through the same addNode call that other detached nodes use.
 */
package com.intellij.lang.javascript.psi.controlflow.instruction;

import com.intellij.codeInsight.controlflow.ControlFlowBuilder;
import com.intellij.codeInsight.controlflow.TransparentInstruction;
import com.intellij.codeInsight.controlflow.impl.DetachedInstructionImpl;
import com.intellij.lang.javascript.psi.JSStatement;
import org.jetbrains.annotations.NotNull;

/** The end of a finally block. */
public class JSFinallyEndInstruction extends DetachedInstructionImpl implements TransparentInstruction {
  public JSFinallyEndInstruction(@NotNull JSStatement finallyStatement) {
    super(finallyStatement);
  }

  public void addTransparentNode(@NotNull ControlFlowBuilder builder) {
    addNode(builder);
  }
}
