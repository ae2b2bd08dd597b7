package com.intellij.lang.javascript.psi;

import com.intellij.psi.tree.IElementType;

/** A prefix operator applied to an expression: !a, -a, ++a, typeof a, ... */
public interface JSPrefixExpression extends JSExpression {
  /** The operator's token type. */
  IElementType getOperationSign();

  JSExpression getExpression();
}
