/*
 * Models an indexed access such as obj[key] and takes the qualifier and the index by position
 * among the direct expression children; a static helper does the same starting from a bare tree
 * node.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.psi.PsiElementVisitor;

/** The node of JSIndexedPropertyAccessExpression in the JavaScript tree. */
public class JSIndexedPropertyAccessExpressionImpl extends JSExpressionImpl implements JSIndexedPropertyAccessExpression {
  public JSIndexedPropertyAccessExpressionImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public JSExpression getQualifier() {
    return nth(0);
  }

  @Override
  public JSExpression getIndexExpression() {
    return nth(1);
  }

  /** The node of the index expression (the second operand) of the given indexed access node, or null. */
  public static ASTNode getIndexExpression(@NotNull ASTNode node) {
    // Any node whose element is not an indexed access, or one that lacks an index, gives null; for
    // obj[key] it returns the node of key.
    JSExpression index = node.getPsi() instanceof JSIndexedPropertyAccessExpression access ? access.getIndexExpression() : null;
    return index != null ? index.getNode() : null;
  }

  private JSExpression nth(int index) {
    java.util.List<JSExpression> operands = PsiTreeUtil.getChildrenOfTypeAsList(this, JSExpression.class);
    // Index 0 is the qualifier and 1 the index; for an unfinished obj[ only obj exists, so index 1
    // gives null.
    return index < operands.size() ? operands.get(index) : null;
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSIndexedPropertyAccessExpression(this);
    }
    else {
      super.accept(visitor);
    }
  }
}
