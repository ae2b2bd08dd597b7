package com.intellij.lang.javascript.psi.resolve;

/**
 * Narrows types by the guards of the code; DEFAULT serves every dialect that brings no evaluator
 * of its own.
 */
public class JSTypeGuardEvaluator {
  public static final JSTypeGuardEvaluator DEFAULT = new JSTypeGuardEvaluator();
}
