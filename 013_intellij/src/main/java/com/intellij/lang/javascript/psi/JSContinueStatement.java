package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

/** A continue statement, with or without a label. */
public interface JSContinueStatement extends JSStatementWithLabelReference {
  /** The loop the continue goes on with (the labeled statement where it names a label), or null. */
  @Nullable
  JSStatement getStatementToContinue();
}
