/*
 * Models one clause of a switch and reads each part from the node's direct children on every call,
 * with nothing cached.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSCaseClause;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;

/** The node of JSCaseClause in the JavaScript tree: case expression: statements, or default: statements. */
public class JSCaseClauseImpl extends JSElementImpl implements JSCaseClause {
  public JSCaseClauseImpl(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public JSExpression getCaseExpression() {
    // The first direct expression child, or null if there is none; in case x + 1: it is x + 1.
    return findChildByClass(JSExpression.class);
  }

  @Override
  public boolean isDefault() {
    return getNode().findChildByType(JSTokenTypes.DEFAULT_KEYWORD) != null;
  }

  @Override
  public JSStatement[] getStatements() {
    return PsiTreeUtil.getChildrenOfTypeAsList(this, JSStatement.class).toArray(JSStatement.EMPTY);
  }

  @Override
  public JSSourceElement[] getStatementListItems() {
    // Unlike getStatements, this keeps every source element child, not only statements; both keep
    // child order and give an empty array when nothing matches.
    return PsiTreeUtil.getChildrenOfTypeAsList(this, JSSourceElement.class).toArray(new JSSourceElement[0]);
  }
}
