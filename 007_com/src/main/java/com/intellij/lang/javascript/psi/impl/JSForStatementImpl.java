/*
 * Splits a classic for-loop header into initialization, condition and update by counting the
 * semicolons between the parentheses; each getter rescans the header through headerPart and
 * nothing is kept.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSForStatement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import org.jetbrains.annotations.NotNull;

/** The node of JSForStatement in the JavaScript tree: for (initialization; condition; update) body. */
public class JSForStatementImpl extends JSElementImpl implements JSForStatement {
  public JSForStatementImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public JSExpression getInitialization() {
    // Initialization and declaration share slot 0, and tryCast leaves null in whichever getter
    // does not match, so a header that starts with a declaration gives no initialization.
    return ObjectUtils.tryCast(headerPart(0), JSExpression.class);
  }

  @Override
  public JSVarStatement getVarDeclaration() {
    return ObjectUtils.tryCast(headerPart(0), JSVarStatement.class);
  }

  @Override
  public JSExpression getCondition() {
    return ObjectUtils.tryCast(headerPart(1), JSExpression.class);
  }

  @Override
  public JSExpression getUpdate() {
    return ObjectUtils.tryCast(headerPart(2), JSExpression.class);
  }

  /** The statement after the closing parenthesis. */
  @Override
  public JSStatement getBody() {
    return PsiTreeUtil.getNextSiblingOfType(findChildByType(JSTokenTypes.RPAR), JSStatement.class);
  }

  /** The expression or declaration of the header before its first semicolon (0), between the two (1) or after the second (2). */
  private PsiElement headerPart(int index) {
    // The walk starts at the opening parenthesis and stops at the closing one, so body children
    // are never counted; for (i = 0; i < n; i++) gives i < n at index 1 and i++ at index 2, and
    // for (;;) gives null at every index.
    int semicolons = 0;
    ASTNode node = getNode().findChildByType(JSTokenTypes.LPAR);
    for (; node != null && node.getElementType() != JSTokenTypes.RPAR; node = node.getTreeNext()) {
      PsiElement psi = node.getPsi();
      // Semicolons only advance the count; within the wanted segment the first expression or
      // declaration is returned.
      if (node.getElementType() == JSTokenTypes.SEMICOLON) semicolons++;
      else if (semicolons == index && (psi instanceof JSExpression || psi instanceof JSVarStatement)) return psi;
    }
    return null;
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSForStatement(this);
    }
    else {
      super.accept(visitor);
    }
  }
}
