package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

/** A break statement, with or without a label. */
public interface JSBreakStatement extends JSStatementWithLabelReference {
  /** The statement the break leaves (the labeled statement where the break names a label), or null. */
  @Nullable
  JSStatement getStatementToBreak();
}
