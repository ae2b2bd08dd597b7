// Stand-in for the host: a REPEAT ... UNTIL loop of a SQL routine (SQL language engine).
package com.intellij.sql.psi;

import org.jetbrains.annotations.Nullable;

public interface SqlRepeatLoopStatement extends SqlLoopStatement {
  @Nullable SqlExpression getCondition();
}
