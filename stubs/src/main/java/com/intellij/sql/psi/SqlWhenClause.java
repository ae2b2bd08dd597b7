// Stand-in for the host: a WHEN clause (SQL language engine).
package com.intellij.sql.psi;

import org.jetbrains.annotations.Nullable;

public interface SqlWhenClause extends SqlClause {
  @Nullable SqlExpression getExpression();
}
