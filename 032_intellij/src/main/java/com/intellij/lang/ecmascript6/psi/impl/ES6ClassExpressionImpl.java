package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.JSClassExpression;

/** A class in expression position, {@code let A = class {}}: the ES6 class that is also an expression. */
public class ES6ClassExpressionImpl extends ES6ClassImpl implements JSClassExpression {
  public ES6ClassExpressionImpl(final ASTNode node) {
    super(node);
  }
}
