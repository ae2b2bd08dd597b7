package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import org.jetbrains.annotations.NotNull;

/** The node of JSObjectLiteralExpression in the JavaScript tree. */
public class JSObjectLiteralExpressionImpl extends JSExpressionImpl implements JSObjectLiteralExpression {
  public JSObjectLiteralExpressionImpl(@NotNull ASTNode node) {
    super(node);
  }
}
