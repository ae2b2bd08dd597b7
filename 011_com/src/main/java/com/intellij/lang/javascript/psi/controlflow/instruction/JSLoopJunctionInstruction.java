package com.intellij.lang.javascript.psi.controlflow.instruction;

import com.intellij.codeInsight.controlflow.ControlFlowBuilder;
import com.intellij.codeInsight.controlflow.Instruction;
import com.intellij.codeInsight.controlflow.impl.DetachedInstructionImpl;
import com.intellij.lang.javascript.psi.JSElement;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The point where a loop starts each round. Its regular predecessors are those it has when it is added (the way
 * into the loop); the ones linked later are the jumps back (the end of the body, continue).
 */
public class JSLoopJunctionInstruction extends DetachedInstructionImpl {
  private final List<Instruction> myRegularPred = new ArrayList<>();

  public JSLoopJunctionInstruction(@NotNull JSElement loop) {
    super(loop);
  }

  public void addNodeAndMarkRegularPred(@NotNull ControlFlowBuilder builder) {
    addNode(builder);
    myRegularPred.addAll(allPred());
  }

  @NotNull
  public Collection<Instruction> getRegularPred() {
    return myRegularPred;
  }

  @NotNull
  public Collection<Instruction> getJumpPred() {
    List<Instruction> result = new ArrayList<>(allPred());
    result.removeAll(myRegularPred);
    return result;
  }
}
