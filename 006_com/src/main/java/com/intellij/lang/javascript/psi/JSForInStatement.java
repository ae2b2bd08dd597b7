package com.intellij.lang.javascript.psi;

/** A for-in or for-of loop, for-await-of included. */
public interface JSForInStatement extends JSLoopStatement {
  /** The object or iterable looped over. */
  JSExpression getCollectionExpression();

  /** True for a for-of loop. */
  boolean isForEach();

  boolean isForAwait();

  /** The loop variable where it is an expression rather than a declaration. */
  JSExpression getVariableExpression();

  /** The loop variable's declaration, or null. */
  JSVarStatement getDeclarationStatement();

  default JSVarStatement getVarDeclaration() {
    return getDeclarationStatement();
  }

  JSStatement getBody();
}
