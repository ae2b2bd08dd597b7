package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.NotNull;

/** The node of JSYieldExpression in the JavaScript tree. */
public class JSYieldExpressionImpl extends JSExpressionImpl {
  public JSYieldExpressionImpl(@NotNull ASTNode node) {
    super(node);
  }
}
