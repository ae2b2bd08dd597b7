// Stand-in for the host: a PSI class of the SQL language engine (COMMENT ON statement).
package com.intellij.sql.psi.impl;

import com.intellij.psi.tree.IElementType;
import com.intellij.sql.psi.SqlAlterStatement;
import com.intellij.sql.psi.SqlReferenceExpression;
import org.jetbrains.annotations.Nullable;

public class SqlCommentStatementImpl extends SqlStatementImpl implements SqlAlterStatement {
  public SqlCommentStatementImpl(@Nullable IElementType elementType) {
    super(elementType);
  }

  @Override
  public @Nullable SqlReferenceExpression getAlterTargetReference() {
    return null;
  }
}
