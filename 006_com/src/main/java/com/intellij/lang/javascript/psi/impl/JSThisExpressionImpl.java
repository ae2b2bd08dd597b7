package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSThisExpression;
import org.jetbrains.annotations.NotNull;

/** The node of JSThisExpression in the JavaScript tree. */
public class JSThisExpressionImpl extends JSExpressionImpl implements JSThisExpression {
  public JSThisExpressionImpl(@NotNull ASTNode node) {
    super(node);
  }
}
