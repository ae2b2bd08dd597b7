package com.intellij.lang.javascript.psi;

/** A call seen by type evaluation: a call expression or a call implied by other code. */
public interface JSCallItem {
  /** True for a constructor call: new F(...). */
  boolean isNewExpression();
}
