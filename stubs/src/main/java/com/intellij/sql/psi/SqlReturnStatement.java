// Stand-in for the host: a RETURN statement of a SQL routine (SQL language engine).
package com.intellij.sql.psi;

import org.jetbrains.annotations.Nullable;
public interface SqlReturnStatement extends SqlStatement {
  @Nullable SqlExpression getExpression();
}
