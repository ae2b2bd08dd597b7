package com.intellij.lang.javascript.psi.controlflow.instruction;

import com.intellij.codeInsight.controlflow.impl.DetachedInstructionImpl;
import com.intellij.lang.javascript.psi.JSTryStatement;
import org.jetbrains.annotations.NotNull;

/** The entry of the finally block of a try statement. */
public class JSFinallyEntryInstruction extends DetachedInstructionImpl {
  public JSFinallyEntryInstruction(@NotNull JSTryStatement tryStatement) {
    super(tryStatement);
  }
}
