package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.impl.JSExpressionImpl;
import org.jetbrains.annotations.NotNull;

/** The node of JSQuasiLiteralExpression in the JavaScript tree. */
public class JSQuasiLiteralExpressionImpl extends JSExpressionImpl {
  public JSQuasiLiteralExpressionImpl(@NotNull ASTNode node) {
    super(node);
  }
}
