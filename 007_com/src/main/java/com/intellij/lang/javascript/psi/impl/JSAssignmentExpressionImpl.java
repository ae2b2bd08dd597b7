/*
 * PSI for an assignment. The operands are the first and second direct JSExpression children, and
 * the operator is the first other child that is neither white space nor a comment. Visitors that
 * know JavaScript get a dedicated callback.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.psi.PsiElementVisitor;

/** The node of JSAssignmentExpression in the JavaScript tree. */
public class JSAssignmentExpressionImpl extends JSExpressionImpl implements JSAssignmentExpression {
  public JSAssignmentExpressionImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public IElementType getOperationSign() {
    // The operator is the first child node between the operands that is no expression, space or comment.
    for (ASTNode child = getNode().getFirstChildNode(); child != null; child = child.getTreeNext()) {
      PsiElement psi = child.getPsi();
      if (!(psi instanceof JSExpression) && !(psi instanceof PsiWhiteSpace) && !(psi instanceof PsiComment)) {
        return child.getElementType();
      }
    }
    // Null when every child is an expression, white space or a comment, as in a broken tree.
    return null;
  }

  @Override
  public JSExpression getLOperand() {
    // For `a = b` the children are a, the `=` token and b, so index 0 is a and index 1 is b.
    return nth(0);
  }

  @Override
  public JSExpression getROperand() {
    return nth(1);
  }

  @Override
  public JSDefinitionExpression getDefinitionExpression() {
    JSExpression left = getLOperand();
    // Only a left operand parsed as a JSDefinitionExpression counts; any other kind of expression
    // gives null.
    return left instanceof JSDefinitionExpression ? (JSDefinitionExpression)left : null;
  }

  private JSExpression nth(int index) {
    java.util.List<JSExpression> operands = PsiTreeUtil.getChildrenOfTypeAsList(this, JSExpression.class);
    // The child list is rebuilt on each call. An index past the end, as with the missing right
    // operand in `a =`, gives null instead of throwing.
    return index < operands.size() ? operands.get(index) : null;
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // JavaScript visitors get visitJSAssignmentExpression; any other visitor falls back to the
    // superclass's generic handling.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSAssignmentExpression(this);
    }
    else {
      super.accept(visitor);
    }
  }
}
