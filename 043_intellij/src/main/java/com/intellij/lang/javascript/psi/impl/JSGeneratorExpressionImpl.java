/*
 * Represents a generator expression node in the JavaScript syntax tree, adding only visitor
 * dispatch to the generic expression implementation.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSGeneratorExpression;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class JSGeneratorExpressionImpl extends JSExpressionImpl implements JSGeneratorExpression {
  public JSGeneratorExpressionImpl(final ASTNode node) {
    super(node);
  }

  /**
   * JS-aware visitors receive visitJSGeneratorExpression; any other visitor falls back to
   * visitElement.
   */
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSGeneratorExpression(this);
    } else {
      visitor.visitElement(this);
    }
  }
}
