package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.NotNull;

/** The node of JSLetExpression in the JavaScript tree. */
public class JSLetExpressionImpl extends JSExpressionImpl {
  public JSLetExpressionImpl(@NotNull ASTNode node) {
    super(node);
  }
}
