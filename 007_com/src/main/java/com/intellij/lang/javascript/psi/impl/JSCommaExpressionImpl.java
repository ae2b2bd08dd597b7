package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSCommaExpression;
import org.jetbrains.annotations.NotNull;

/** The node of JSCommaExpression in the JavaScript tree. */
public class JSCommaExpressionImpl extends JSExpressionImpl implements JSCommaExpression {
  public JSCommaExpressionImpl(@NotNull ASTNode node) {
    super(node);
  }
}
