package com.intellij.lang.javascript.psi;

/** A var, let or const statement declaring one or more variables. */
public interface JSVarStatement extends JSStatement {
  JSVariable[] getVariables();
}
