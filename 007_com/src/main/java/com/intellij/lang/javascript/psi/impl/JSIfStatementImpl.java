/*
 * Reads an if statement's condition and branches from its direct children and tells the branches
 * apart only by their order among the statement children.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSIfStatement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;

/** The node of JSIfStatement in the JavaScript tree: if (condition) then, else the statement after the else keyword. */
public class JSIfStatementImpl extends JSElementImpl implements JSIfStatement {
  public JSIfStatementImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public JSExpression getCondition() {
    return findChildByClass(JSExpression.class);
  }

  @Override
  public JSStatement getThen() {
    java.util.List<JSStatement> statements = PsiTreeUtil.getChildrenOfTypeAsList(this, JSStatement.class);
    // For if (c) a; else b; the statement children are a then b, so the then branch is a; with no
    // statement children the result is null.
    return statements.isEmpty() ? null : statements.get(0);
  }

  @Override
  public JSStatement getElse() {
    java.util.List<JSStatement> statements = PsiTreeUtil.getChildrenOfTypeAsList(this, JSStatement.class);
    // Fewer than two statement children means there is no else branch, so if (c) a; gives null.
    return statements.size() < 2 ? null : statements.get(1);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSIfStatement(this);
    }
    else {
      super.accept(visitor);
    }
  }
}
