// Stand-in for the host: an IF statement of a SQL routine (SQL language engine).
package com.intellij.sql.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import java.util.List;

public interface SqlIfStatement extends SqlStatement {
  @Nullable SqlExpression getCondition();

  @NotNull List<SqlClause> getBranches();
}
