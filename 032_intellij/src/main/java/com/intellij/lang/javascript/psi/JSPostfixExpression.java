package com.intellij.lang.javascript.psi;

import com.intellij.psi.tree.IElementType;

/** A postfix operator applied to an expression: a++, a--, a!. */
public interface JSPostfixExpression extends JSExpression {
  IElementType getOperationSign();

  JSExpression getExpression();
}
