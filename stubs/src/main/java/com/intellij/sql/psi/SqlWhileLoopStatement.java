// Stand-in for the host: a WHILE loop of a SQL routine (SQL language engine).
package com.intellij.sql.psi;

import org.jetbrains.annotations.Nullable;

public interface SqlWhileLoopStatement extends SqlLoopStatement {
  @Nullable SqlExpression getCondition();
}
