package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

/** A statement with a label: label: statement. */
public interface JSLabeledStatement extends JSStatement {
  /** The labeled statement. */
  @Nullable
  JSStatement getStatement();
}
