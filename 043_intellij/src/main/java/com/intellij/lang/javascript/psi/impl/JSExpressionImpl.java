package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSExpression;

import org.jetbrains.annotations.NotNull;

/** The base of expressions built over a syntax-tree node. */
public class JSExpressionImpl extends JSElementImpl implements JSExpression {
  public JSExpressionImpl(@NotNull ASTNode node) {
    super(node);
  }
}
