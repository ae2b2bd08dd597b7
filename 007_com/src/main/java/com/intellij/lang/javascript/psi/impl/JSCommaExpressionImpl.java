package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.NotNull;

/** The node of JSCommaExpression in the JavaScript tree. */
public class JSCommaExpressionImpl extends JSExpressionImpl {
  public JSCommaExpressionImpl(@NotNull ASTNode node) {
    super(node);
  }
}
