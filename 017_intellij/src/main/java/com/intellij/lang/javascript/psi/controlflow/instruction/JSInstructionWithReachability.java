package com.intellij.lang.javascript.psi.controlflow.instruction;

import com.intellij.codeInsight.controlflow.Instruction;

/** A flow node that a condition of known value may make unreachable. */
public interface JSInstructionWithReachability extends Instruction {
  boolean isReachable();
}
