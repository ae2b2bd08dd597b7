package com.intellij.lang.javascript.psi;

/** A var, let or const statement declaring one or more variables. */
public interface JSVarStatement extends JSStatement {
  JSVariable[] getVariables();

  /** The variables, read without loading the tree where the stub holds them (as {@link #getVariables()}). */
  default JSVariable[] getStubSafeVariables() {
    return getVariables();
  }
}
