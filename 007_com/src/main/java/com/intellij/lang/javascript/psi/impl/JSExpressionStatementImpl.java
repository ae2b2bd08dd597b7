package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import org.jetbrains.annotations.NotNull;

/** The node of JSExpressionStatement in the JavaScript tree. */
public class JSExpressionStatementImpl extends JSExpressionImpl implements JSExpressionStatement {
  public JSExpressionStatementImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public JSExpression getExpression() {
    return findChildByClass(JSExpression.class);
  }
}
