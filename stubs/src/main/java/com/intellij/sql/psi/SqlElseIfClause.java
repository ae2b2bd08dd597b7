// Stand-in for the host: an ELSIF branch of an IF statement (SQL language engine).
package com.intellij.sql.psi;

import org.jetbrains.annotations.Nullable;

public interface SqlElseIfClause extends SqlClause {
  @Nullable SqlExpression getCondition();

  @Nullable SqlThenClause getThenClause();
}
