package com.intellij.lang.javascript.flow.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.impl.JSExpressionImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A Flow type cast expression, (expr: Type). */
public class FlowJSTypeCastImpl extends JSExpressionImpl {
  public FlowJSTypeCastImpl(@NotNull ASTNode node) {
    super(node);
  }

  /** The type the expression is cast to. */
  @Nullable
  public JSTypeDeclaration getResultType() {
    return findChildByClass(JSTypeDeclaration.class);
  }
}
