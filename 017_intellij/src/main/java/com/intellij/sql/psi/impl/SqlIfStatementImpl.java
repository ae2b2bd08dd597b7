/*
 * PSI node for an IF statement. Its condition is the first direct expression child, and
 * getBranches returns all direct clause children in source order, or an empty list when there are
 * none.
 */
package com.intellij.sql.psi.impl;

import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.sql.psi.SqlClause;
import com.intellij.sql.psi.SqlExpression;
import com.intellij.sql.psi.SqlIfStatement;
import com.intellij.sql.psi.SqlVisitor;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SqlIfStatementImpl extends SqlStatementImpl implements SqlIfStatement {
  public SqlIfStatementImpl(@NotNull IElementType elementType) {
    super(elementType);
  }

  @Nullable
  public SqlExpression getCondition() {
    return findChildByClass(SqlExpression.class);
  }

  @NotNull
  public List<SqlClause> getBranches() {
    return PsiTreeUtil.getChildrenOfTypeAsList(this, SqlClause.class);
  }

  public void accept(SqlVisitor visitor) {
    visitor.visitSqlIfStatement(this);
  }
}
