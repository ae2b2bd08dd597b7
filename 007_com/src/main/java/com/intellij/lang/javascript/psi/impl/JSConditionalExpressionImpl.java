/*
 * Splits a ternary expression into its three operands by their position among the node's direct
 * expression children.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSConditionalExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.psi.PsiElementVisitor;

/** The node of JSConditionalExpression in the JavaScript tree. */
public class JSConditionalExpressionImpl extends JSExpressionImpl implements JSConditionalExpression {
  public JSConditionalExpressionImpl(@NotNull ASTNode node) {
    super(node);
  }

  /**
   * Returns the operand at the given position among the direct expression children, or null when
   * there are fewer; for a ? b : c index 2 gives c, while for an unfinished a ? b it gives null.
   */
  private JSExpression nth(int index) {
    java.util.List<JSExpression> operands = PsiTreeUtil.getChildrenOfTypeAsList(this, JSExpression.class);
    return index < operands.size() ? operands.get(index) : null;
  }

  @Override
  public JSExpression getCondition() {
    return nth(0);
  }

  @Override
  public JSExpression getThen() {
    return nth(1);
  }

  @Override
  public JSExpression getElse() {
    return nth(2);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // Visitors for JavaScript get the specific callback; any other visitor falls back to the
    // inherited handling.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSConditionalExpression(this);
    }
    else {
      super.accept(visitor);
    }
  }
}
