/*
 * Gives the control flow graph a detached node bound to a catch block, standing for the point
 * where that block's flow starts.
 */
package com.intellij.lang.javascript.psi.controlflow.instruction;

import com.intellij.codeInsight.controlflow.impl.DetachedInstructionImpl;
import com.intellij.lang.javascript.psi.JSCatchBlock;
import org.jetbrains.annotations.NotNull;

/** The entry of a catch block. */
public class JSCatchEntryInstruction extends DetachedInstructionImpl {
  public JSCatchEntryInstruction(@NotNull JSCatchBlock catchBlock) {
    super(catchBlock);
  }
}
