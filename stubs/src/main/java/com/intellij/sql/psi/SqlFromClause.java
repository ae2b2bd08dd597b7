// Stand-in for the host: the FROM clause of a query (SQL language engine).
package com.intellij.sql.psi;

import org.jetbrains.annotations.Nullable;

public interface SqlFromClause extends SqlClause {
  @Nullable SqlExpression getFromExpression();
}
