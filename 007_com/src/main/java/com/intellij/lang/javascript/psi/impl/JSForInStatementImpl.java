/*
 * Reads the parts of a for-in, for-of or for-await loop by their position relative to tokens: the
 * in or of keyword splits the header, and the closing parenthesis marks where the body starts.
 * getVariableExpression calls getCollectionExpression, so each call rescans the children.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import org.jetbrains.annotations.NotNull;

/** The node of JSForInStatement in the JavaScript tree: for (variable in|of collection) body. */
public class JSForInStatementImpl extends JSElementImpl implements JSForInStatement {
  public JSForInStatementImpl(@NotNull ASTNode node) {
    super(node);
  }

  /** The expression after the in or of keyword. */
  @Override
  public JSExpression getCollectionExpression() {
    // The TokenSet matches either keyword; the first such direct child is taken and the walk below
    // starts just after it, giving null when neither keyword is present.
    ASTNode keyword = getNode().findChildByType(com.intellij.psi.tree.TokenSet.create(JSTokenTypes.IN_KEYWORD, JSTokenTypes.OF_KEYWORD));
    for (ASTNode node = keyword == null ? null : keyword.getTreeNext(); node != null; node = node.getTreeNext()) {
      if (node.getPsi() instanceof JSExpression) return (JSExpression)node.getPsi();
    }
    return null;
  }

  @Override
  public boolean isForEach() {
    return getNode().findChildByType(JSTokenTypes.OF_KEYWORD) != null;
  }

  @Override
  public boolean isForAwait() {
    return getNode().findChildByType(JSTokenTypes.AWAIT_KEYWORD) != null;
  }

  /** The expression before the in or of keyword where no declaration stands there. */
  @Override
  public JSExpression getVariableExpression() {
    PsiElement first = findChildByClass(JSExpression.class);
    // The first expression is the loop variable only when it is not the collection; in for (x in
    // obj) it is x, but in for (const k of keys) the declaration is a var statement, so the first
    // expression is keys and null is returned.
    return first != null && first != getCollectionExpression() ? (JSExpression)first : null;
  }

  @Override
  public JSVarStatement getDeclarationStatement() {
    return findChildByClass(JSVarStatement.class);
  }

  /** The statement after the closing parenthesis. */
  @Override
  public JSStatement getBody() {
    ASTNode rpar = getNode().findChildByType(JSTokenTypes.RPAR);
    // Starting after the closing parenthesis keeps the header children out of the search; with no
    // parenthesis the result is null.
    for (ASTNode node = rpar == null ? null : rpar.getTreeNext(); node != null; node = node.getTreeNext()) {
      if (node.getPsi() instanceof JSStatement) return (JSStatement)node.getPsi();
    }
    return null;
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSForInStatement(this);
    }
    else {
      super.accept(visitor);
    }
  }
}
