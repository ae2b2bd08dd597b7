package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSNewExpression;
import org.jetbrains.annotations.NotNull;

/** The node of a new expression, a call of a constructor, in the JavaScript tree. */
public class JSNewExpressionImpl extends JSCallExpressionImpl implements JSNewExpression {
  public JSNewExpressionImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull com.intellij.psi.PsiElementVisitor visitor) {
    if (visitor instanceof com.intellij.lang.javascript.psi.JSElementVisitor) {
      ((com.intellij.lang.javascript.psi.JSElementVisitor)visitor).visitJSNewExpression(this);
    }
    else {
      visitor.visitElement(this);
    }
  }
}
