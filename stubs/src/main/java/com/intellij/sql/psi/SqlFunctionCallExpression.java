// Stand-in for the host: a function call expression (SQL language engine).
package com.intellij.sql.psi;

import org.jetbrains.annotations.Nullable;
public interface SqlFunctionCallExpression extends SqlExpression {
  @Nullable SqlExpressionList getParameterList();
}
