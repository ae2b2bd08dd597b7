/*
 * PSI node for a THEN clause. Its body is the first expression or statement found under it,
 * searched through all descendants rather than only direct children, and it is null when the
 * clause holds neither.
 */
package com.intellij.sql.psi.impl;

import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.sql.psi.SqlElement;
import com.intellij.sql.psi.SqlExpression;
import com.intellij.sql.psi.SqlStatement;
import com.intellij.sql.psi.SqlThenClause;
import com.intellij.sql.psi.SqlVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SqlThenClauseImpl extends SqlClauseImpl implements SqlThenClause {
  public SqlThenClauseImpl(@NotNull IElementType elementType) {
    super(elementType);
  }

  public void accept(SqlVisitor visitor) {
    visitor.visitSqlThenClause(this);
  }

  @Nullable
  public SqlElement getBody() {
    return PsiTreeUtil.findChildOfAnyType(this, SqlExpression.class, SqlStatement.class);
  }
}
