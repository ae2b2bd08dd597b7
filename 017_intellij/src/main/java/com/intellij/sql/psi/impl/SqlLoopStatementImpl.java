/*
 * PSI node for a loop block. getStatements gathers every statement below it at any depth, so
 * statements inside nested blocks and loops are returned along with the direct ones.
 */
package com.intellij.sql.psi.impl;

import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.sql.psi.SqlLoopStatement;
import com.intellij.sql.psi.SqlStatement;
import com.intellij.sql.psi.SqlVisitor;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class SqlLoopStatementImpl extends SqlBlockStatementImpl implements SqlLoopStatement {
  public SqlLoopStatementImpl(@NotNull IElementType elementType) {
    super(elementType);
  }

  @NotNull
  public Collection<SqlStatement> getStatements() {
    return PsiTreeUtil.findChildrenOfType(this, SqlStatement.class);
  }

  public void accept(SqlVisitor visitor) {
    visitor.visitSqlLoopStatement(this);
  }
}
